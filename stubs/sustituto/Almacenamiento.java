// Stand-in for the storage server (a server that can't be had): serves only the upload the SOS
// service makes, POST /storage/v1/object/{bucket}/{path}, into a folder on this machine.
// Run: java stubs/sustituto/Almacenamiento.java PORT FOLDER TOKEN [APIKEY]
package sustituto;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Almacenamiento {

    private static final String RAIZ = "/storage/v1/object/";

    public static HttpServer iniciar(int puerto, Path carpeta, String token, String apikey)
            throws IOException {
        Path base = carpeta.toAbsolutePath().normalize();
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext(RAIZ, ex -> {
            String clave = ex.getRequestURI().getPath().substring(RAIZ.length());
            Path destino = base.resolve(clave).normalize();
            Headers h = ex.getRequestHeaders();
            int codigo = 200;
            if (!"POST".equals(ex.getRequestMethod()) || clave.indexOf('/') < 1
                    || !destino.startsWith(base)) {
                // Every method but POST gets 404 in this stub, unlike the storage API, which also
                // serves GET to download, PUT to replace and DELETE to remove an object at this
                // path.
                codigo = 404;
            } else if (!("Bearer " + token).equals(h.getFirst("Authorization"))
                    || apikey != null && !apikey.equals(h.getFirst("apikey"))) {
                codigo = 401;
            } else if (Files.exists(destino) && !"true".equals(h.getFirst("x-upsert"))) {
                codigo = 409;
            } else {
                Files.createDirectories(destino.getParent());
                Files.copy(ex.getRequestBody(), destino, StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + codigo);
            byte[] datos = (codigo == 200 ? "{\"Key\":\"" + clave + "\"}"
                    : "{\"error\":" + codigo + "}").getBytes();
            ex.sendResponseHeaders(codigo, datos.length);
            ex.getResponseBody().write(datos);
            ex.close();
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]), Path.of(args[1]), args[2],
                args.length > 3 ? args[3] : null);
        System.out.println("escuchando en 127.0.0.1:" + args[0]);
    }
}
