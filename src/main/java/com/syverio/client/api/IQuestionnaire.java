/*
 * Empty interface with no members; implementing it adds no obligations.
 */
package com.syverio.client.api;

public interface IQuestionnaire {
}
