// one pack of the server's list
class PackInfo {
    int id;
    String name;
    String text;
    String sizeCode;
    int size;
    int date;
    String details;
}
