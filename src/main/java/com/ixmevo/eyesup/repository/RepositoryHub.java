/*
 * An empty final class that declares no members.
 */
package com.ixmevo.eyesup.repository;

public final class RepositoryHub {
}
