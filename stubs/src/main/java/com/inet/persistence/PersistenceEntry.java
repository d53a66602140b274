/*
 * Stand-in for the host framework's PersistenceEntry: an entry (a file or a folder) of the host's
 * data store, here a plain file below the data directory.
 */
package com.inet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An entry of the data store, backed by a file.
 */
public class PersistenceEntry {

    private final Path path;

    /**
     * Creates the entry of a file or folder.
     * @param path the file or folder
     */
    public PersistenceEntry( Path path ) {
        this.path = path;
    }

    /**
     * @param relativePath a path relative to this entry, "/" separates folders
     * @return the entry below this one
     * @throws IllegalArgumentException if the path leads outside of this entry
     */
    public PersistenceEntry resolve( String relativePath ) {
        Path child = path.resolve( relativePath ).normalize();
        if( !child.startsWith( path.normalize() ) ) {
            throw new IllegalArgumentException( "Path leads outside of the entry: " + relativePath );
        }
        return new PersistenceEntry( child );
    }

    /**
     * @return the name of the entry, the last part of its path
     */
    public String getName() {
        return path.getFileName().toString();
    }

    /**
     * @return whether the entry has a value or children
     */
    public boolean exists() {
        return Files.exists( path );
    }

    /**
     * @return the value of the entry
     * @throws IOException if it has no value or can not be read
     */
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream( path );
    }

    /**
     * Writes the value of the entry; the folders above it are created.
     * @return the stream that replaces the value
     * @throws IOException if it can not be written
     */
    public OutputStream getOutputStream() throws IOException {
        Files.createDirectories( path.getParent() );
        return Files.newOutputStream( path );
    }

    /**
     * Deletes the value of the entry, nothing if it has none.
     */
    public void deleteValue() {
        try {
            if( Files.isRegularFile( path ) ) {
                Files.delete( path );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * @return the entries directly below this one, sorted by name
     */
    public List<PersistenceEntry> getChildren() {
        List<PersistenceEntry> children = new ArrayList<>();
        if( Files.isDirectory( path ) ) {
            try( DirectoryStream<Path> stream = Files.newDirectoryStream( path ) ) {
                stream.forEach( p -> children.add( new PersistenceEntry( p ) ) );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        children.sort( Comparator.comparing( PersistenceEntry::getName ) );
        return children;
    }

    /**
     * @param glob a glob pattern for the names, for example "*.png"
     * @return the entries with a value at any depth below this one whose names match
     */
    public Stream<PersistenceEntry> walk( String glob ) {
        if( !Files.isDirectory( path ) ) {
            return Stream.empty();
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher( "glob:" + glob );
        try( Stream<Path> files = Files.walk( path ) ) {
            return files.filter( Files::isRegularFile ).filter( p -> matcher.matches( p.getFileName() ) ).map( PersistenceEntry::new )
                        .collect( Collectors.toList() ).stream();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
