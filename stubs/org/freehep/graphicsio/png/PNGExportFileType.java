/*
 * Stand-in: the served FreeHEP graphicsio versions have no PNGExportFileType. This class hands
 * the export on to FreeHEP's own image exporter for the "png" format.
 */
package org.freehep.graphicsio.png;

import org.freehep.graphicsio.exportchooser.ImageExportFileType;

public class PNGExportFileType extends ImageExportFileType {
    public PNGExportFileType() {
        super("png");
    }
}
