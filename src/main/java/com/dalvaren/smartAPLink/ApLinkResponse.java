package com.dalvaren.smartAPLink;

/**
 * A device answer with payload T; the device answers request id N with id N + 1.
 */
abstract class ApLinkResponse<T> {

    /**
     * The id this response carries, i.e. the request's id plus one.
     */
    public abstract int originalId();
}
