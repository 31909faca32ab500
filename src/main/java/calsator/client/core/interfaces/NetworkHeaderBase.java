/*
 * Empty deprecated abstract class that declares no members.
 */
package calsator.client.core.interfaces;

@Deprecated
public abstract class NetworkHeaderBase {
}
