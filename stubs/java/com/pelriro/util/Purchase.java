// Part of the billing stand-in (see IabHelper): a finished purchase. The app reads none of its
// details.
package com.pelriro.util;

public class Purchase {
}
