// Stand-in for the recharge integrator server, which cannot be had here; not the real server.
// Answers every POST, whatever the path, with 200 and {"ruta":<path>,"solicitud":<body received>}.
// Start: java stubs/IntegradorStub.java [puerto]   (default 8999, on localhost)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IntegradorStub {
    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8999;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.createContext("/", intercambio -> {
            String solicitud = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ruta = intercambio.getRequestURI().getPath();
            byte[] respuesta = ("{\"ruta\":\"" + ruta + "\",\"solicitud\":" + solicitud + "}").getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            intercambio.sendResponseHeaders(200, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        servidor.start();
        System.out.println("IntegradorStub escuchando en localhost:" + puerto);
    }
}
