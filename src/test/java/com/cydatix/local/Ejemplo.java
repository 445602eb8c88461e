package com.cydatix.local;

/**
 * Ejemplo: java com.cydatix.local.Ejemplo <ipIntegrador> <operacion> <json> [contexto]
 * operacion: recargar, anular, generico (genericPost con contexto) o consulta (queryGeneric).
 */
public class Ejemplo {

    public static void main(String[] args) {
        ClienteIntegradorRecargas cliente = new ClienteIntegradorRecargas(args[0]);
        String json = args[2];
        switch (args[1]) {
            case "recargar": System.out.println(cliente.recargar(json)); break;
            case "anular": System.out.println(cliente.anular(json)); break;
            case "generico": System.out.println(cliente.genericPost(args[3], json)); break;
            case "consulta": System.out.println(cliente.queryGeneric(json)); break;
            default: System.err.println("Operacion desconocida: " + args[1]);
        }
    }
}
