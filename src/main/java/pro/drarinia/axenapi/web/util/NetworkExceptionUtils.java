/*
 * Decides whether an exception, or any exception in its cause chain, points to a network failure.
 * Each link in the chain is checked first by type, then by scanning its lowercased message for
 * known connection-error phrases. The first match returns true.
 */
package pro.drarinia.axenapi.web.util;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.eclipse.jgit.errors.TransportException;

public class NetworkExceptionUtils {
    public static boolean isNetworkException(Exception e) {
        Throwable current = e;
        while (current != null) {
            // Check for TransportException
            if (current instanceof TransportException) {
                return true;
            }
            // Check for common network exception types
            if (current instanceof ConnectException || 
                current instanceof UnknownHostException ||
                current instanceof java.rmi.ConnectException) {
                return true;
            }
            // Check exception message for network-related keywords
            if (current.getMessage() != null) {
                // Lowercasing makes the match case-insensitive; for example, "Connection Refused"
                // matches "connection refused".
                String msg = current.getMessage().toLowerCase();
                if (msg.contains("cannot open git-upload-pack") ||
                    msg.contains("connection timed out") ||
                    msg.contains("network is unreachable") ||
                    msg.contains("connection refused") ||
                    msg.contains("host is unreachable") ||
                    msg.contains("failed to connect") ||
                    msg.contains("connection reset") ||
                    msg.contains("ssl connection error")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        // Reached only when no link matched, and also for null input.
        return false;
    }
}
