/*
 * The report of the user and group manager: "Print the user list" prints the list of the users shown. It registers
 * itself in window.UsersAndGroupsReports.
 */
( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    window.UsersAndGroupsReports = ( window.UsersAndGroupsReports || [] ).concat( [ {
        label: msg( 'usersandgroups.reports.userlist' ),
        open: function() {
            window.print();
        }
    } ] );
} )();
