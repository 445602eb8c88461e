/*
 * Tests the recharge client against an embedded HTTP server on localhost port 8999. The server
 * records each request's path and body, replies "respuesta N" with N the request count so far, and
 * returns 500 while N is at most fallos. Each test sets fallos, calls the client and inspects what
 * was recorded.
 */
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
    /**
     * With fallos at 1, the first POST gets 500 and the second gets 200 with "respuesta 2".
     */
    private static int fallos; // primeros POST que se responden con 500
    private static HttpServer servidor;
    private final ClienteIntegradorRecargas cliente = new ClienteIntegradorRecargas("localhost:8999");

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("localhost", 8999), 0);
        servidor.createContext("/", intercambio -> {
            rutas.add(intercambio.getRequestURI().getPath());
            cuerpos.add(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The size is read after the add, so a test's first request is numbered 1.
            byte[] respuesta = ("respuesta " + rutas.size()).getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(rutas.size() <= fallos ? 500 : 200, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        servidor.start();
    }

    @Before
    public void limpiar() {
        // The lists and fallos are static and shared across tests, so without this reset counts
        // would pile up.
        rutas.clear();
        cuerpos.clear();
        fallos = 0;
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
    public void recargarConReintentosReintentaTrasUnError() {
        fallos = 1;
        assertEquals("respuesta 2", cliente.recargarConReintentos(JSON, 2));
        assertEquals(2, rutas.size());
    }

    @Test
    public void recargarConReintentosLanzaElUltimoError() {
        // No request count reaches this value, so every attempt fails.
        fallos = Integer.MAX_VALUE;
        try {
            cliente.recargarConReintentos(JSON, 2);
            fail();
        } catch (ClienteIntegradorException e) {
            assertEquals(2, rutas.size());
        }
    }

    @Test
    public void recargarConReintentosSeDetieneAlInterrumpirse() {
        fallos = Integer.MAX_VALUE;
        // The flag is set before the call. The test expects one request and the flag still set,
        // and Thread.interrupted clears it for later tests.
        Thread.currentThread().interrupt();
        try {
            cliente.recargarConReintentos(JSON, 2);
            fail();
        } catch (ClienteIntegradorException e) {
            assertTrue(Thread.interrupted());
            assertEquals(1, rutas.size());
        }
    }

    @Test
    public void anularNoReintentaAnteUnError() {
        fallos = 1;
        try {
            cliente.anular(JSON);
            fail();
        } catch (ClienteIntegradorException e) {
            assertEquals(1, rutas.size());
        }
        // fallos is still 1 and one request is recorded, so this is request 2 and succeeds.
        // rutas.get(0) is the failed first call's path.
        assertEquals("respuesta 2", cliente.anular(JSON));
        assertEquals("/recarga/anular", rutas.get(0));
    }

    @Test
    public void genericPostUsaElContexto() {
        assertEquals("respuesta 1", cliente.genericPost("a/b", JSON));
        assertEquals("/a/b", rutas.get(0));
    }

    @Test
    public void queryGenericPostea8999() {
        // Built with port 1, yet the request reaches 8999, so queryGeneric ignores the given
        // address.
        assertEquals("respuesta 1", new ClienteIntegradorRecargas("localhost:1").queryGeneric(JSON));
        assertEquals("/query/generic", rutas.get(0));
    }

    @Test(timeout = 1500)
    public void errorDeConexionNoSeReintenta() {
        try {
            // Nothing listens on port 1. The 1500 ms timeout and zero recorded requests show no
            // retry.
            new ClienteIntegradorRecargas("localhost:1").recargar(JSON);
            fail();
        } catch (ClienteIntegradorException e) {
            assertEquals(0, rutas.size());
        }
    }
}
