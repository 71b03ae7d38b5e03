// Stand-in for the framework's TL object base class: requests and replies of the in-process server stand-in.
package org.telegram.tgnet;

public class TLObject {
}
