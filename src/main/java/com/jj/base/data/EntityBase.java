package com.jj.base.data;

/**
 * Base of the entities that are stored in the local database through DbUtils.
 */
public class EntityBase {
}
