// Stand-in for the framework's TL object base class: requests and replies of the in-process server stand-in; the
// kinds that the app stores write themselves to a SerializedData (see TLRPC).
package org.telegram.tgnet;

public class TLObject {
    public void serializeToStream(SerializedData stream) {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }
}
