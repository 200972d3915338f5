/*
 * Empty stand-in for the phone's message-connection type (JSR 120), which no registry serves. The
 * music loader only tests a String against it, which never matches.
 */
public interface XConnection {
}
