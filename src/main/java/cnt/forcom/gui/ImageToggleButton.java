/*
 * A toggle button whose whole look comes from one source image. setIcon stores an ImageIcon, and
 * prepareIcons scales it to the button and derives six variants: normal, darkened for pressed and
 * brightened for hover, each with and without a checkbox mark. Each variant passes through
 * createBufferedImages, then setBrightnessFactor or imposeIconToIcon, and back to a plain Image
 * through toImage. On every paint, paintComponent installs one variant chosen from the model's
 * selected, armed and rollover state. Until an ImageIcon is set, all variants are null and the
 * button paints no icon.
 */
package cnt.forcom.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.PixelGrabber;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class ImageToggleButton extends JToggleButton
{

    private boolean pressed = false;
    /**
     * icon is the source given to setIcon; prepareIcons derives the others from it. The _n, _p and
     * _h forms are normal, pressed and hover, and the _ch forms carry the checkbox overlay.
     * Copying icon at initialisation leaves all of them null.
     */
    private ImageIcon icon = null,
      icon_n = icon, icon_p, icon_h, icon_n_ch = icon, icon_p_ch, icon_h_ch, checkbox;

    {
        // Loaded from the classpath in an instance initializer, so the overlay exists before the
        // constructor runs.
        checkbox = new ImageIcon(getClass().getResource("/forcomsf/resources/ch_bx_sm.png"));
    }

    /**
     * Only the centre of the 3x3 kernel is non-zero, so each output sample is the input sample
     * times multiple: 100 becomes 80 at 0.8 and 120 at 1.2. ConvolveOp's default zero-fill edge
     * rule blanks the one-pixel border. A null destination makes filter return a new image.
     */
    private BufferedImage setBrightnessFactor(BufferedImage bi, float multiple)
    {
        /* блок настройки яркости */
        float[] brightKernel = {0, 0, 0, 0, multiple, 0, 0, 0, 0};
        BufferedImageOp bright = new ConvolveOp(new Kernel(3, 3, brightKernel));
        return bright.filter(bi, null);
    }

    private static Image toImage(BufferedImage bufferedImage)
    {
        return Toolkit.getDefaultToolkit().createImage(bufferedImage.getSource());
    }

    /**
     * A BufferedImage reports its colour model directly. Any other image has its top-left pixel
     * grabbed without forcing RGB, so the grabber keeps the source's own colour model; an
     * interrupt during the grab is swallowed.
     */
    private static boolean hasAlpha(Image image)
    {
        if (image instanceof BufferedImage)
        {
            return ((BufferedImage) image).getColorModel().hasAlpha();
        }
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try
        {
            pg.grabPixels();
        }
        catch (InterruptedException e)
        {
        }
        return pg.getColorModel().hasAlpha();
    }

    /**
     * When image already is a BufferedImage it is returned itself, not copied, so drawing on the
     * result then changes the caller's image.
     */
    private BufferedImage createBufferedImages(Image image)
    {

        if (image instanceof BufferedImage)
        {
            return (BufferedImage) image;
        }
        else
        {
            // Wrapping in ImageIcon waits for the image to load fully, so getWidth and getHeight
            // below return real sizes rather than -1.
            image = new ImageIcon(image).getImage();
        }
        boolean hasAlpha = hasAlpha(image);
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try
        {
            // Determine the type of transparency of the new buffered image
            int transparency = Transparency.OPAQUE;
            if (hasAlpha)
            {
                transparency = Transparency.TRANSLUCENT;
            }
            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
              image.getWidth(null), image.getHeight(null), transparency);
        }
        catch (HeadlessException e)
        {
            // The system does not have a screen
        }
        // Without a screen, an image with alpha gets ARGB and any other gets plain RGB.
        if (bimage == null)
        {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha)
            {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }
        // Copy image to buffered image
        Graphics g = bimage.createGraphics();
        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }

    /**
     * Draws src over dst's buffered form with its top-left corner at (4, 2). Any failure returns
     * null instead of throwing.
     */
    private Image imposeIconToIcon(Image dst, Image src)
    {
        try
        {
            BufferedImage bi = createBufferedImages(dst);
            Graphics g = bi.createGraphics();
            g.drawImage(src, 4, 2, null);
            g.dispose();
            return toImage(bi);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Does nothing while no source icon is set, as during construction.
     */
    private void prepareIcons()
    {
        /* подготовка маленькой иконки */
        if (icon != null)
        {
            // The size follows the current bounds less 10 pixels per axis, so a 100 by 40 button
            // gets a 90 by 30 image; bounds should be set before the icon.
            Image img_n = icon.getImage().getScaledInstance(getBounds().width - 10, getBounds().height - 10,
              java.awt.Image.SCALE_SMOOTH);
            {
                icon_n = new ImageIcon(img_n);

                icon_n_ch = new ImageIcon(imposeIconToIcon(img_n, checkbox.getImage()));

                // setBrightnessFactor returns a new image, so 0.8 gives the pressed look and 1.2
                // the hover look without changing img_n.
                BufferedImage bi = setBrightnessFactor(createBufferedImages(img_n), 0.8f);
                Image img = toImage(bi);
                icon_p = new ImageIcon(img);

                bi = setBrightnessFactor(createBufferedImages(img_n), 1.2f);
                img = toImage(bi);
                icon_h = new ImageIcon(img);

                bi = setBrightnessFactor(createBufferedImages(icon_n_ch.getImage()), 0.8f);
                img = toImage(bi);
                icon_p_ch = new ImageIcon(img);

                bi = setBrightnessFactor(createBufferedImages(icon_n_ch.getImage()), 1.2f);
                img = toImage(bi);
                icon_h_ch = new ImageIcon(img);

            }
            // The superclass setter is needed because the override would take icon_n as a new
            // source and call prepareIcons again without end.
            super.setIcon(icon_n);
        }
    }

    public ImageToggleButton()
    {
        super();
        setContentAreaFilled(false);
        setHorizontalTextPosition(JToggleButton.CENTER);
        setForeground(new Color(250, 250, 250));
        prepareIcons();
    }

    /**
     * Selected buttons use the checked set, others the plain set. Within a set, armed wins, then
     * rollover if enabled, then the pressed flag, else normal.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // автоматически меняем иконку
        /* если нажата и активирована */
        if (getModel().isSelected())
        {
            // нажата и с мышкой
            if (getModel().isArmed())
            {
                super.setIcon(icon_p_ch);
            }
            else // если не нажата
            {
                // если активирована разрешена
                if (isRolloverEnabled() && getModel().isRollover())
                {
                    super.setIcon(icon_h_ch);
                }
                else
                { // не разрешено
                    if (pressed)
                    {
                        super.setIcon(icon_p_ch);
                    }
                    else // отпускаем
                    {
                        super.setIcon(icon_n_ch);
                    }
                }
            }
        }
        else // если кнопка не активирована
        {
            if (getModel().isArmed())
            {
                super.setIcon(icon_p);
            }
            else // если не нажата
            {
                // если активирована разрешена
                if (isRolloverEnabled() && getModel().isRollover())
                {
                    super.setIcon(icon_h);
                }
                else
                { // не разрешено
                    if (pressed)
                    {
                        super.setIcon(icon_p);
                    }
                    else // отпускаем
                    {
                        super.setIcon(icon_n);
                    }
                }
            }
        }
        super.paintComponent(g);
    }

    /**
     * Null and non-ImageIcon icons are ignored and never reach the superclass.
     */
    @Override
    public void setIcon(Icon icon)
    {
        if (icon instanceof ImageIcon)
        {
            this.icon = (ImageIcon) icon;
            prepareIcons();
        }

    }
}
