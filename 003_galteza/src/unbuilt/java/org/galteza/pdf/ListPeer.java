/*
 * Shows a List of pdf2 objects as a list of their wrappers: reads map each element through
 * PeeredObject.getPeer, and writes store each element's own getPeer() result.
 */
package org.galteza.pdf;

import java.util.AbstractList;
import java.util.List;

class ListPeer extends AbstractList {

    private final List peer;

    ListPeer(List peer) {
        this.peer = peer;
    }

    public int size() {
        return peer.size();
    }

    public Object get(int index) {
        return PeeredObject.getPeer(peer.get(index));
    }

    /**
     * An element that is not a PeeredObject fails the cast.
     */
    public void add(int index, Object o) {
        peer.add(index, ((PeeredObject)o).getPeer());
    }

    public Object set(int index, Object o) {
        return PeeredObject.getPeer(peer.set(index, ((PeeredObject)o).getPeer()));
    }

    public Object remove(int index) {
        return PeeredObject.getPeer(peer.remove(index));
    }

}
