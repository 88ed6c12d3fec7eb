/*
 * Empty public final class in this package that declares no members.
 */
package com.drarario.offline;

public final class NativeNpcLogic$$ExternalSyntheticBackport0 {
}
