package com.ixmevo.eyesup.models;

/**
 * Base class of the data models.
 */
public class DataModel {
}
