// Stand-in for the game's servers, which can't be had here: the level-pack server
// (query.php: ListAllPacks, DownloadPack) and the More games catalogue and preview service.
// Plain Java SE; serves the files kept beside it on 127.0.0.1.
// Start: java stubs/StandInServer.java [port] [packs folder] [moregames folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInServer {
    final Path packs;
    final Path moregames;

    StandInServer(Path packs, Path moregames) {
        this.packs = packs;
        this.moregames = moregames;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        Path packs = Paths.get(args.length > 1 ? args[1] : "stubs/packs");
        Path moregames = Paths.get(args.length > 2 ? args[2] : "stubs/moregames");
        start(port, packs, moregames);
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path packs, Path moregames) throws IOException {
        StandInServer s = new StandInServer(packs, moregames);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/query.php", ex -> s.reply(ex, s.packQuery(query(ex))));
        server.createContext("/moregames", ex -> s.reply(ex, s.moreGames(query(ex))));
        server.createContext("/preview", ex -> s.reply(ex, s.file(moregames.resolve(query(ex).get("id") + ".png"))));
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    void reply(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    byte[] file(Path p) throws IOException {
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    // a pack file is a level; its "name", "text", "date" and "details" lines describe it
    List<Path> packFiles() throws IOException {
        try (Stream<Path> files = Files.list(this.packs)) {
            return files.filter(p -> p.getFileName().toString().matches("\\d+\\.txt")).sorted().collect(Collectors.toList());
        }
    }

    static String field(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key + " ")) {
                return line.substring(key.length() + 1);
            }
        }
        return "";
    }

    byte[] packQuery(Map<String, String> q) throws IOException {
        String sizeCode = q.getOrDefault("sizecode", "");
        if ("ListAllPacks".equals(q.get("func"))) {
            StringBuilder list = new StringBuilder();
            for (Path p : this.packFiles()) {
                List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
                String id = p.getFileName().toString().replace(".txt", "");
                list.append(String.join("\t", id, field(lines, "name"), field(lines, "text"), sizeCode,
                        String.valueOf(Files.size(p)), field(lines, "date"), field(lines, "details"))).append('\n');
            }
            return (list.length() == 0 ? "E011 no packs\n" : list.toString()).getBytes(StandardCharsets.UTF_8);
        }
        if ("DownloadPack".equals(q.get("func"))) {
            byte[] pack = this.file(this.packs.resolve(q.getOrDefault("packid", "x").replaceAll("\\D", "") + ".txt"));
            return pack != null ? pack : "E002 unknown pack\n".getBytes(StandardCharsets.UTF_8);
        }
        return "E001 unknown function\n".getBytes(StandardCharsets.UTF_8);
    }

    // catalogue.txt: the catalogue lines (E, G, I, L); entries.txt: "id<TAB>text<TAB>link" per entry
    byte[] moreGames(Map<String, String> q) throws IOException {
        if ("catalogue".equals(q.get("func"))) {
            return this.file(this.moregames.resolve("catalogue.txt"));
        }
        if ("entry".equals(q.get("func"))) {
            for (String line : Files.readAllLines(this.moregames.resolve("entries.txt"), StandardCharsets.UTF_8)) {
                if (line.startsWith(q.get("id") + "\t")) {
                    return (line.substring(line.indexOf('\t') + 1) + "\n").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
