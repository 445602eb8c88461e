package com.cydatix.local;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClienteIntegradorRecargas {

    private static final Logger log = LoggerFactory.getLogger(ClienteIntegradorRecargas.class);

    /**
     * Attempt count that recargar passes to the retry loop.
     */
    private  static Integer NRO_REINTENTOS = 5;
    
    /**
     * Host text, optionally with a port, used by every call except queryGeneric.
     */
    private String ipIntegrador;

    public ClienteIntegradorRecargas(String ipIntegrador) {
        this.ipIntegrador = ipIntegrador;
    }

    public String recargar(String recargaParams){
        return recargarConReintentos(recargaParams, NRO_REINTENTOS);
    }

    /**
     * Up to maxNroReintentos posts run; the last failure is thrown instead of waiting. With 5,
     * at most five posts run, with waits of 2, 3, 4 and 5 seconds between them.
     */
    public String recargarConReintentos(String recargaParams, int maxNroReintentos){
        int nroReintentos = 1;
        for(int i = 0; i < maxNroReintentos; ++i ) {
            try{
                log.error("Intento de recarga #: " + nroReintentos);
                // With the fluent API, returnContent throws HttpResponseException for any status
                // of 300 or above, which is what makes error statuses retryable.
                return postRecarga(recargaParams).toString();
            } catch (Exception e) {
                log.error("Error al intentar recarga en reintento #: " + nroReintentos, e);
                nroReintentos++;
                // Espera creciente entre reintentos; si no se puede reintentar, se propaga el error
                if (nroReintentos <= maxNroReintentos && excepcionPermiteReintentos(e)) {
                    try {
                        Thread.sleep(nroReintentos * 1000L);
                    } catch (InterruptedException e1) {
                        log.error("Error esperando reintento: ", e1);
                        // Restores the interrupt flag that sleep cleared, so callers can still see
                        // the interruption after the wrapped exception.
                        Thread.currentThread().interrupt();
                        throw new ClienteIntegradorException(e1);
                    }
                } else {
                    throw new ClienteIntegradorException(e);
                }
            }
        }
        // Reached only when maxNroReintentos is 0 or less; any higher value ends inside the loop.
        String msgError = "Error invocando recarga: " + recargaParams;
        log.error(msgError);
        throw new IllegalStateException(msgError);
    }

    /**
     * Decides whether a failed attempt is worth repeating: HTTP status errors always are, and
     * otherwise only messages containing "forwarding error" in any case, so a null message never
     * triggers a retry.
     */
    private boolean excepcionPermiteReintentos(Exception e) {
        log.info("Verificando si excepcion permite reintentos: " + e.getMessage());
        if (e instanceof HttpResponseException) {
            log.info("Reintentando por HttpResponseException: " + e.getMessage());
            return true;
        } else if (e.getMessage() != null && e.getMessage().toLowerCase().contains("forwarding error")) {
            log.info("Reintentando por forwarding error: " + e.getMessage());
            return true;
        }
        return false;
    }

    private Content postRecarga(String recargaParams) throws IOException {
        // Single attempt with no retry; IOException goes to the caller's loop.
        return Request.Post("http://" + ipIntegrador + "/recarga/recargar").bodyString(recargaParams, ContentType.APPLICATION_JSON)
                .execute().returnContent();
    }

    public String anular(String recargaParams){
        Content content = null;
        try {
            content = Request.Post("http://" + ipIntegrador + "/recarga/anular").bodyString(recargaParams, ContentType.APPLICATION_JSON)
                    .execute().returnContent();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClienteIntegradorException(e);
        }
        // content is non-null here, because a failed request has already thrown.
        return content.toString();
    }

    private String buildUrl(String context){
        return String.format("http://%s/%s", ipIntegrador, context);
    }

    public String genericPost(String context, String jsonParams){
        Content content = null;
        try {
            content = Request.Post(buildUrl(context)).bodyString(jsonParams, ContentType.APPLICATION_JSON).execute().returnContent();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClienteIntegradorException(e);
        }
        return content.toString();
    }

    public String queryGeneric(String queryParams) {
        Content content = null;
        try {
            // Uses localhost port 8999 regardless of ipIntegrador.
            content = Request.Post("http://localhost:8999/query/generic").bodyString(queryParams, ContentType.APPLICATION_JSON)
                .execute().returnContent();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClienteIntegradorException(e);
        }
        return content.toString();
    }
}
