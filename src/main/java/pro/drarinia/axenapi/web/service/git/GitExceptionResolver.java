/*
 * Decides whether a failure came from the network. It walks the cause chain and, at the first link
 * that looks like a network error, throws GitNetworkException with the host-not-found key.
 * Otherwise it returns normally, and the caller carries on with its own error handling.
 */
package pro.drarinia.axenapi.web.service.git;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.git.GitNetworkException;

@Service
@Slf4j
public class GitExceptionResolver {

    public void handleNetworkException(Throwable t) {
        // check exception chain for network-related exceptions or message hints
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String name = cur.getClass().getName();
            String msg = cur.getMessage() != null ? cur.getMessage().toLowerCase() : "";
            // Names are matched as substrings of the full class name, and messages are compared in
            // lower case. For example, a cause reading "Connection refused" matches "connection".
            // The log and the thrown exception use the top-level message, not the matching
            // cause's.
            if (name.contains("UnknownHostException")
                    || name.contains("ConnectException")
                    || name.contains("SocketTimeoutException")
                    || name.contains("NoRouteToHostException")
                    || name.contains("SSLException")
                    || msg.contains("unknown host")
                    || msg.contains("timed out")
                    || msg.contains("connection")) {
                log.error("Network exception. Host not found: {}", t.getMessage(), t);
                throw new GitNetworkException(t.getMessage(), AppCodeMessageKey.RESP_ERROR_HOST_NOT_FOUND);
            }
        }
    }
}
