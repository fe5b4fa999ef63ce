// Plain stand-in of a Fabric kit (crash-report service): does nothing.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
