/*
 * One routing from a source port, 0 matching any, to a target port.
 */
package de.pelvavan.router;

public record RouteRule(String name, int sourcePort, int targetPort) {
}
