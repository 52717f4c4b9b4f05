package app.core;

/**
 * What a ProbeLink tells besides its session's data. The plain set adds nothing: the session
 * already hears connection, line data and status from the link.
 */
public class ProbeCallbacks {
}
