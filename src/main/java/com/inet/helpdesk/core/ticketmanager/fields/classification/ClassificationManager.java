/*
 * Keeps classification records from table "tblKlasse" in one shared instance on top of the generic
 * field manager. It adds two things: an icon lookup built from each record's image name, and a
 * guard that refuses to delete the record with ID 0.
 */
package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;
import java.sql.SQLException;

public class ClassificationManager extends GenericFieldsManager<ClassificationVO> {

    /**
     * Created once when the class loads; with the constructor private, getInstance always hands
     * out this same object.
     */
    private static ClassificationManager manager = new ClassificationManager();


    private ClassificationManager() {
        super( ClassificationVO.class, "tblKlasse" );
    }

    /**
     * Return singleton instance
     * @return category manager
     */
    public static ClassificationManager getInstance() {
        return manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon( int id, int size ) {
        // An unknown ID gives a null icon rather than an exception.
        ClassificationVO classification = get( id );
        if( classification == null ) {
            return null;
        }

        return resolveImageURL( classification.getImageName(), size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassificationVO remove( int id ) throws SQLException {

        // ID 0 is rejected before the base removal runs, so that record can never be deleted
        // through this manager.
        if( id == 0 ) {
            throw new IllegalArgumentException( "cannot delete root category" );
        }

        return super.remove( id );
    }
}
