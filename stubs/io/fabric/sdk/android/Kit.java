/*
 * Stand-in for the Fabric SDK's kit type (see Fabric.java): something Fabric.with sets up.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
