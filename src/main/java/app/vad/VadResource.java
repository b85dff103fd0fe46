/*
 * Public holder for the VAD resource name that the engine's init fills in.
 */
package app.vad;

public final class VadResource {

    public String resourceName;

}
