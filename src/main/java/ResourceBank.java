// the string table of the selected language: one line a string, line number = id
class ResourceBank {
    String[] strings;

    void load(int n) {
        java.util.Vector lines = GameCanvas.readLines(GameCanvas.readResource("/lang/" + IntroScreen.languageCodes[IntroScreen.selectedLanguage] + ".txt"));
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        this.strings = table;
    }
}
