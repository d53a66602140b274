/*
 * The dialog of the effective actions of a user (effectiveactionsdialog.html): EffectiveActions.show( accountId )
 * asks the service method "usersandgroupsmanager.effectiveactions" for the actions the user may apply, his own and
 * those of his groups, and lists them by group.
 */
var EffectiveActions = ( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    function show( accountId ) {
        var dialog = document.getElementById( 'effectiveactions-dialog' );
        var list = document.getElementById( 'effectiveactions-list' );
        list.innerHTML = '';
        return fetch( 'service/usersandgroupsmanager.effectiveactions', {
            method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify( accountId )
        } ).then( function( response ) {
            return response.ok ? response.json() : response.text().then( function( text ) { throw new Error( text ); } );
        } ).then( function( groups ) {
            var count = 0;
            ( groups || [] ).forEach( function( group ) {
                var items = ( group.items || [] ).filter( function( item ) { return item.selected || item.inherited; } );
                if( !items.length ) {
                    return;
                }
                var title = document.createElement( 'h4' );
                title.textContent = group.name;
                list.appendChild( title );
                var ul = document.createElement( 'ul' );
                items.forEach( function( item ) {
                    var li = document.createElement( 'li' );
                    li.textContent = item.name;
                    ul.appendChild( li );
                    count++;
                } );
                list.appendChild( ul );
            } );
            if( !count ) {
                list.textContent = msg( 'usersandgroups.effectiveactions.none' );
            }
        } ).catch( function( e ) {
            list.textContent = e.message;
        } ).then( function() {
            dialog.hidden = false;
        } );
    }

    document.addEventListener( 'click', function( event ) {
        if( event.target && event.target.id === 'effectiveactions-close' ) {
            document.getElementById( 'effectiveactions-dialog' ).hidden = true;
        }
    } );
    return { show: show };
} )();
