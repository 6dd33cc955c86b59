/*
 * Empty interface with no members; implementers have nothing to provide.
 */
package com.syverio.client.api;

public interface IFeedback {
}
