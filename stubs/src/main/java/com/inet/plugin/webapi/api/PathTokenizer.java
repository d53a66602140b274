/*
 * Stand-in for the host framework's PathTokenizer: splits the path of a web API request into its
 * tokens.
 */
package com.inet.plugin.webapi.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits request paths.
 */
public class PathTokenizer {

    /**
     * Splits a path at '/' and drops empty tokens: "/ticket/12/steps/" gives [ticket, 12, steps].
     * @param path the path, may be null
     * @return the tokens, empty for a null path
     */
    public static List<String> convertPathToTokens( String path ) {
        List<String> tokens = new ArrayList<>();
        if( path != null ) {
            for( String token : path.split( "/" ) ) {
                if( !token.isEmpty() ) {
                    tokens.add( token );
                }
            }
        }
        return tokens;
    }
}
