/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.evdedex;

public final class PerceptualHashEngine$$ExternalSyntheticBackport1
{
}
