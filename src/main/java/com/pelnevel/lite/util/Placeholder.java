/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelnevel.lite.util;

class Placeholder {}
