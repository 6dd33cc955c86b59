/*
 * Empty interface; it carries no methods for implementers to write.
 */
package com.syverio.client.api;

public interface IPush {
}
