// a menu: its items, the selected one and the menu it came from
class Menu {
    int title;
    MenuItem[] items;
    int count;
    int selected;
    Menu parent;
    int type;

    Menu(int title, MenuItem[] items, int count, int type) {
        this.title = title;
        this.items = items;
        this.count = count;
        this.type = type;
    }
}
