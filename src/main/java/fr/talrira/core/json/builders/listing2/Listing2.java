/*
 * Listing variant whose overview and detailed forms layer on Listing's own.
 */
package fr.talrira.core.json.builders.listing2;

import fr.talrira.core.types.Listing;

public interface Listing2 extends Listing
{
   public interface Overview extends Listing2, Listing.Overview {}
   public interface Detailed extends Listing2, Listing.Detailed {}
}
