// one menu entry: its text, action flags, value and submenu
class MenuItem {
    int textId;
    int flags;
    int value;
    Menu submenu;
    boolean hidden;

    MenuItem(int textId, int flags, int value, Menu submenu) {
        this.textId = textId;
        this.flags = flags;
        this.value = value;
        this.submenu = submenu;
    }
}
