/*
 * Stand-in for the host framework's ImageScaler: scales an image (any format the JDK's ImageIO
 * reads) to a square icon size and encodes it as PNG.
 */
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scales images to icon sizes.
 */
public class ImageScaler {

    /**
     * A scaled image.
     */
    public static class ImageScalerResult {

        private final byte[]  imageData;

        private final boolean scaled;

        ImageScalerResult( byte[] imageData, boolean scaled ) {
            this.imageData = imageData;
            this.scaled = scaled;
        }

        /**
         * @return the image as PNG
         */
        public byte[] getImageData() {
            return imageData;
        }

        /**
         * @return whether the image had another size and was scaled
         */
        public boolean isScaled() {
            return scaled;
        }
    }

    /**
     * Scales an image so that its longer side has the size, keeping its proportions; an image whose
     * longer side already has the size is only encoded as PNG.
     * @param in the image
     * @param size the size in pixels
     * @return the image as PNG
     * @throws IOException if the image can not be read or the size is not positive
     */
    public static ImageScalerResult scale( InputStream in, int size ) throws IOException {
        if( size <= 0 ) {
            throw new IOException( "Invalid icon size " + size );
        }
        BufferedImage image = ImageIO.read( in );
        if( image == null ) {
            throw new IOException( "Unknown image format" );
        }
        int longer = Math.max( image.getWidth(), image.getHeight() );
        boolean scaled = longer != size;
        BufferedImage target = image;
        if( scaled ) {
            int width = Math.max( 1, Math.round( image.getWidth() * (float)size / longer ) );
            int height = Math.max( 1, Math.round( image.getHeight() * (float)size / longer ) );
            target = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = target.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            g.drawImage( image, 0, 0, width, height, null );
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( target, "png", out );
        return new ImageScalerResult( out.toByteArray(), scaled );
    }
}
