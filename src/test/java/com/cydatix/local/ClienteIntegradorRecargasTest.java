package com.cydatix.local;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClienteIntegradorRecargasTest {

    private static final String JSON = "{\"numero\":\"0991234567\",\"monto\":5}";
    // Un solo servidor para la clase: el cliente reutiliza conexiones abiertas entre pruebas.
    private static final List<String> rutas = new ArrayList<>();
    private static final List<String> cuerpos = new ArrayList<>();
    private static int estado;
    private static HttpServer servidor;
    private final ClienteIntegradorRecargas cliente = new ClienteIntegradorRecargas("localhost:8999");

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("localhost", 8999), 0);
        servidor.createContext("/", intercambio -> {
            rutas.add(intercambio.getRequestURI().getPath());
            cuerpos.add(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] respuesta = ("respuesta " + rutas.size()).getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(estado, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        servidor.start();
    }

    @Before
    public void limpiar() {
        rutas.clear();
        cuerpos.clear();
        estado = 200;
    }

    @AfterClass
    public static void detenerServidor() {
        servidor.stop(0);
    }

    @Test
    public void recargarDevuelveElCuerpoDelServidor() {
        assertEquals("respuesta 1", cliente.recargar(JSON));
        assertEquals("/recarga/recargar", rutas.get(0));
        assertEquals(JSON, cuerpos.get(0));
    }

    @Test
    public void anularNoReintentaAnteUnError() {
        assertEquals("respuesta 1", cliente.anular(JSON));
        assertEquals("/recarga/anular", rutas.get(0));
        estado = 500;
        try {
            cliente.anular(JSON);
            fail();
        } catch (ClienteIntegradorException e) {
            assertEquals(2, rutas.size());
        }
    }

    @Test
    public void genericPostUsaElContexto() {
        assertEquals("respuesta 1", cliente.genericPost("a/b", JSON));
        assertEquals("/a/b", rutas.get(0));
    }

    @Test
    public void queryGenericPostea8999() {
        assertEquals("respuesta 1", new ClienteIntegradorRecargas("localhost:1").queryGeneric(JSON));
        assertEquals("/query/generic", rutas.get(0));
    }

    @Test(timeout = 1500)
    public void errorDeConexionNoSeReintenta() {
        try {
            new ClienteIntegradorRecargas("localhost:1").recargar(JSON);
            fail();
        } catch (ClienteIntegradorException e) {
            assertEquals(0, rutas.size());
        }
    }
}
