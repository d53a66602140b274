/*
 * The user selection of the prompt dialog: a search field whose list offers the users found by the service method
 * "reporting.promptuserselect.search"; the value of the prompt is the user id of the chosen user. The names of
 * preset user ids come from "reporting.promptuserselect.details".
 */
var promptUserSelectRenderer = {
    callService: function( serviceUrl, method, payload ) {
        return fetch( serviceUrl + method, { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify( payload ) } )
            .then( function( response ) { return response.ok ? response.json() : []; } );
    },
    render: function( container, serviceUrl, userId, onChange ) {
        var msgs = window.i18nMessages || {};
        var input = document.createElement( 'input' );
        var list = document.createElement( 'datalist' );
        list.id = 'promptuserselect-' + Math.random().toString( 36 ).substring( 2 );
        input.className = 'promptuserselect';
        input.setAttribute( 'list', list.id );
        input.placeholder = msgs['promptuserselect.placeholder'] || '';
        container.appendChild( input );
        container.appendChild( list );
        var users = [];
        if( userId != null ) {
            promptUserSelectRenderer.callService( serviceUrl, 'reporting.promptuserselect.details', [ userId ] ).then( function( found ) {
                if( found.length ) { input.value = found[0].name; }
            } );
        }
        input.addEventListener( 'input', function() {
            var chosen = users.filter( function( u ) { return u.name === input.value; } )[0];
            if( chosen ) { onChange( chosen.id ); return; }
            promptUserSelectRenderer.callService( serviceUrl, 'reporting.promptuserselect.search', input.value ).then( function( found ) {
                users = found;
                list.innerHTML = '';
                found.forEach( function( u ) { var option = document.createElement( 'option' ); option.value = u.name; list.appendChild( option ); } );
                input.title = found.length ? '' : ( msgs['promptuserselect.nouser'] || '' );
            } );
        } );
    }
};
