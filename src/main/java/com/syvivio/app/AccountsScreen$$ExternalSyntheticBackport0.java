/*
 * An empty final class in this package with no fields or methods.
 */
package com.syvivio.app;

public final class AccountsScreen$$ExternalSyntheticBackport0 {}
