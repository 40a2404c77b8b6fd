/*
 * Two checks on navigation entities. A LngLat keeps its latitude, longitude and altitude through
 * writeParcelable and readParcelable. PartInfo's copy constructor copies a part whose start node
 * is still null.
 */
package com.midaza.gl.navigation.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A point through a Parcel, and a route part copied before its nodes are set. */
@RunWith(RobolectricTestRunner.class)
public class NavigationEntitiesTest {

    @Test
    public void aLngLatComesBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new LngLat(31.2, 121.5, 4), 0);
        // Rewinds the parcel so that reading starts with what was just written.
        parcel.setDataPosition(0);
        LngLat point = parcel.readParcelable(LngLat.class.getClassLoader());
        // Recycled before the asserts, since point has already been read out of it.
        parcel.recycle();
        assertEquals(31.2, point.getLat(), 0);
        assertEquals(121.5, point.getLng(), 0);
        assertEquals(4, point.getAlt(), 0);
    }

    @Test
    public void aPartWithoutNodesYetCanBeCopied() {
        PartInfo part = new PartInfo();
        // Only the end node is set, so the copy has to handle a null start node.
        part.setEndNode(new NodeInfo("B00001F01", 17.5, 30));
        PartInfo copy = new PartInfo(part);
        assertNull(copy.getStartNode());
        assertEquals(30, copy.getEndNode().getY(), 0);
    }
}
