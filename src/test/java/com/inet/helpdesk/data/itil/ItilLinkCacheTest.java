/*
 * Checks that ItilLinkCache counts a link at both ends: links 1-2 and 1-3 give ticket 1 a count of
 * 2 and ticket 2 a count of 1. Removing one link, or all links of a ticket, lowers the counts at
 * both ends.
 */
package com.inet.helpdesk.data.itil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ItilLinkCacheTest {

    @Test
    void linkCountFollowsLinks() {
        ItilLinkCache cache = new ItilLinkCache();
        cache.addLink( 1, 2 );
        cache.addLink( 1, 3 );
        assertEquals( 2, cache.getItilLinkCount( 1 ) );
        assertEquals( 1, cache.getItilLinkCount( 2 ) );
        cache.removeLink( 1, 2 );
        assertEquals( 0, cache.getItilLinkCount( 2 ) );
        assertEquals( Set.of( 3 ), cache.getItilSlavesLinkedTo( 1 ) );
        cache.removeAllLinks( 1 );
        assertEquals( 0, cache.getItilLinkCount( 1 ) );
        assertEquals( 0, cache.getItilLinkCount( 3 ) );
    }
}
