// Stand-in for the framework's boxed TL vector: a reply that is a plain list of objects.
package org.telegram.tgnet;

import java.util.ArrayList;

public class Vector extends TLObject {
    public final ArrayList<Object> objects = new ArrayList<>();
}
