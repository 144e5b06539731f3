package de.lanvevan.indexing.data.volume;

import dm.data.DataObject;

import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * This class represents one volume data set of CT slices, stored as an .mhd header file and an .img data file.
 */

// TODO reset images (soft references to load slices) if low on memory.
public class IMGVolume implements DataVolume {
    /**
     * Keeps the serialized form compatible with what earlier builds of this class wrote. Change it
     * only if that compatibility is meant to break.
     */
    private static final long serialVersionUID = 592647706305140114L;

    /** The logger */
    protected transient Logger logger = Logger.getLogger(IMGVolume.class.getName());

    private String key = null;

    /**
     * defines the class to which this instance is clustered.
     */
    private int classNr = 0;

    private double weight = 1.0d;

    private String seriesID = null;
    private String studyID = null;
    private String patientID = null;
    private String accessionNumber = null;

    private boolean isMask = false;
    private String organ = null;
    private String organObject = null;
    private String segmentType = null;

    private IMGVolume maskedVolume = null;
    private boolean maskEnabled = false;

    private String filename;
    private String imgFilename;
    private BufferedInputStream is = null;

    /** The number of voxels read from {@code is} so far. */
    private long voxelNr = 0;

    /** The date of the examination; */
    private String examinationDate = null;

    /** Number of slices */
    private int size;

    /** Number of width entries in a slice */
    private int width;

    /** Number of height entries in a slice */
    private int height;

    /** Spacing between the single values along the first three dimensions in mm */
    private double[] spacing = new double[3];

    /** Real world coordinate offset in mm */
    private double[] offset = new double[3];

    private short[] intensityRange = new short[2];

    private Matrix3d transformationMatrix = null;
    private Matrix3d inverseTransformationMatrix = null;
    private String transformMatrixString = null;
    private Tuple3d transformedOffset = null;

    private int currentSlice = -1;
    private Properties properties = new Properties();

    /** Caches all images already loaded. */
    private Map<Integer, SoftReference<short[]>> images = new HashMap<>();

    /** The whole volume, if it has been loaded completely. */
    private short[][] voxels = null;

    private short[] currentData = null;
    private Image currentImage = null;

    private ColorModel colorModel;

    public final static int MET_USHORT = 0;
    public final static int MET_UCHAR = 1;

    /** Determines the format of the input image (MET_USHORT | MET_UCHAR) */
    private int inputFormat = MET_USHORT;

    /**
     * 
     * @param file
     *            the image to be read
     * @throws IOException
     */
    public IMGVolume(String file) throws IOException {
        // Only the .mhd header is parsed here. The voxel data file is found later through the
        // header's ElementDataFile entry.
        if (file.endsWith(".mhd") || file.endsWith(".MHD")) {
            initMHDFile(file);
        } else {
            if (file.endsWith(".img") || file.endsWith(".IMG")) {
                // The last four characters are dropped and replaced, so "a/b.img" becomes
                // "a/b.mhd". The header must sit beside the data file under the same base name.
                File f = new File(file.substring(0, file.length() - 4) + ".mhd");
                if (!f.exists()) {
                    throw new FileNotFoundException("Cannot find an .mhd file for .img file '" + file + "'");
                }

                initMHDFile(file.substring(0, file.length() - 4) + ".mhd");
            } else {
                throw new IllegalArgumentException("File '" + file + "' has neither the ending of an .img nor an .mhd file");
            }
        }

        currentSlice = -1;
        // Slices are shown as unsigned 16-bit grey with black at zero. A MET_UCHAR volume also
        // goes through this model; its values only fill 0..255.
        FileInfo fi = new FileInfo();
        fi.fileType = FileInfo.GRAY16_UNSIGNED;
        fi.whiteIsZero = false;
        colorModel = new FileOpener(fi).createColorModel(fi); // build color model
    }

    /**
     * constructor for volumes whose data is given directly. If 'voxels' is null or contains empty slots, the volume is read from the .mhd
     * file belonging to 'filename' instead.
     * 
     * @param primary_key
     * @param seriesID
     * @param studyID
     * @param patientID
     * @param accNr
     * @param filename
     * @param size
     * @param width
     * @param height
     * @param spacing
     * @param offset
     * @param transformMatrix
     *            - a string representing a 3x3 transformation matrix as a string as in a .mhd file.
     * @param intensityRange
     * @param voxels
     * @param maskedVolume
     *            the maskedVolume for this if it is a mask
     */
    public IMGVolume(int primary_key, String seriesID, String studyID, String patientID, String accNr, String filename, int size, int width,
                    int height, double[] spacing, double[] offset, String transformMatrix, short[] intensityRange, short[][] voxels,
                    IMGVolume maskedVolume) {

        currentSlice = -1;
        FileInfo fi = new FileInfo();
        fi.fileType = FileInfo.GRAY16_UNSIGNED;
        fi.whiteIsZero = false;
        colorModel = new FileOpener(fi).createColorModel(fi); // build color model

        // A .mhd name is mapped to the .img file with the same base name. Any other name is kept
        // as the data file path.
        this.imgFilename = filename;
        // This placeholder remains only when the voxels are given directly. Every path that calls
        // initMHDFile overwrites it with the header path.
        this.filename = "NO_FILE_GIVEN";

        if (filename.endsWith(".mhd") || filename.endsWith(".MHD")) {
            this.imgFilename = filename.substring(0, filename.length() - 4) + ".img";
        }

        // With no voxel array the arguments below are ignored and everything comes from the
        // header. The header path always cuts the last four characters, whatever the ending is.
        if (voxels == null) {
            try {
                initMHDFile(filename.substring(0, filename.length() - 4) + ".mhd");
                return;

            } catch (IOException e) {
                throw new RuntimeException("voxels array was empty and caught IOException in IMGVolume(String): " + e.getMessage(),
                                e);
            }
        }

        key = primary_key + "";
        this.seriesID = seriesID;
        this.studyID = studyID;
        this.patientID = patientID;
        this.accessionNumber = accNr;
        this.size = size;
        this.width = width;
        this.height = height;
        this.spacing = spacing;
        this.offset = offset;
        transformMatrixString = transformMatrix;

        // The matrix string holds nine whitespace-separated numbers in row-major order. For
        // example, "1 0 0 0 1 0 0 0 1" is the identity. Fewer than nine entries throws
        // ArrayIndexOutOfBoundsException.
        String[] split = transformMatrixString.split("\\s");
        inverseTransformationMatrix = new Matrix3d();
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                inverseTransformationMatrix.setElement(i, j, Double.parseDouble(split[(i * 3) + j]));
            }
        }

        // The original matrix is kept for voxel to world mapping, and the copy is inverted for
        // world to voxel mapping. The order matters: the clone must be taken before invert()
        // changes the matrix in place.
        this.transformationMatrix = (Matrix3d)inverseTransformationMatrix.clone();
        this.inverseTransformationMatrix.invert();
        // transformedOffset holds M⁻¹·offset. getVoxelCoordinates subtracts it after applying M⁻¹,
        // which gives M⁻¹·(p − offset) with a single matrix product.
        transformedOffset = new Vector3d(offset[0], offset[1], offset[2]);
        this.inverseTransformationMatrix.transform(transformedOffset);

        this.intensityRange = intensityRange;
        this.voxels = voxels;
        if (voxels.length != size) {
            throw new IllegalArgumentException("the number of slices must be equal to the dimension of the 'voxels' array (" + size
                            + "!=" + voxels.length + ")");
        }

        try {
            // Both tests are needed because integer division alone would accept a remainder. For
            // example, width 512 and length 262144 pass, with height 512. Length 262145 has the
            // same quotient but a remainder of 1.
            if ((voxels[0].length / width != height) || (voxels[0].length % width != 0)) {
                throw new IllegalArgumentException("voxels[0] is not of dimension width * height (" + width + " * " + height + " != "
                                + voxels[0].length + ")");
            }
        } catch (NullPointerException ex) {
            try {
                // the empty slots are no loaded volume: voxels are read from the file instead
                this.voxels = null;
                initMHDFile(filename.substring(0, filename.length() - 4) + ".mhd");
                return;

            } catch (IOException e) {
                throw new RuntimeException("voxels array consisted of empty slots and caught IOException in IMGVolume(String): "
                                + e.getMessage(), e);
            }
        }

        // Only this constructor marks a volume as a mask through an argument. The header path
        // marks masks by a missing series UID instead.
        if (maskedVolume != null) { // if there is a maskedVolume then this instance is a mask
            this.maskedVolume = maskedVolume;
            this.isMask = true;
        }
    }

    /**
     * Fills all geometry and metadata from a .mhd header, which java.util.Properties reads as "Key
     * = Value" lines. A missing DimSize, ElementSpacing, Offset or TransformMatrix key makes
     * getProperty return null, and the split then throws NullPointerException. IntensityRange and
     * ElementType are optional.
     */
    private void initMHDFile(String file) throws IOException {

        filename = file;
        // Only the stored name loses its leading separator. The file is still opened through the
        // unchanged argument.
        if ((filename.charAt(0) == '/') || (filename.charAt(0) == '\\')) {
            filename = filename.substring(1);
        }
        File mhdFile = new File(file);
        FileInputStream stream = new FileInputStream(mhdFile);
        try {
            properties.load(stream);
        } finally {
            stream.close();
        }
        // read all data
        String str = properties.getProperty("DimSize");

        String[] split = str.split("\\s");
        if (split.length < 3) {
            throw new IllegalArgumentException("parameter 'DimSize' in .mhd properties of '" + file + "' must have 3 dimensions");
        }

        // DimSize is ordered x, y, z: width, height, then the number of slices.
        width = Integer.parseInt(split[0]);
        height = Integer.parseInt(split[1]);
        size = Integer.parseInt(split[2]);

        if ((width <= 0) || (height <= 0) || (size <= 0)) {
            throw new IllegalArgumentException(".mhd file '" + filename + "' must contain positive dimensions; is [" + width + "," + height
                            + "," + size + "]");
        }

        str = properties.getProperty("ElementSpacing");
        split = str.split("\\s");
        if (split.length < 3) {
            throw new IllegalArgumentException("parameter 'ElementSpacing' in .mhd properties of '" + file + "' must have 3 dimensions");
        }
        spacing[0] = Double.parseDouble(split[0]);
        spacing[1] = Double.parseDouble(split[1]);
        spacing[2] = Double.parseDouble(split[2]);

        if ((spacing[0] <= 0) || (spacing[1] <= 0) || (spacing[2] <= 0)) {
            throw new IllegalArgumentException(".mhd file '" + filename + "' must contain positive spacing; is " + Arrays.toString(spacing));
        }

        str = properties.getProperty("Offset");
        split = str.split("\\s");
        if (split.length < 3) {
            throw new IllegalArgumentException("parameter 'Offset' in .mhd properties of '" + file + "' must have 3 dimensions");
        }
        offset[0] = Double.parseDouble(split[0]);
        offset[1] = Double.parseDouble(split[1]);
        offset[2] = Double.parseDouble(split[2]);

        // Without this key the range stays {0, 0}.
        str = properties.getProperty("IntensityRange");
        if (str != null) {
            split = str.split("\\s");
            if (split.length != 2) {
                throw new IllegalArgumentException("IntensityRange must have 2 entries: '<from> <to>'");
            }
            intensityRange[0] = Short.parseShort(split[0]);
            intensityRange[1] = Short.parseShort(split[1]);
        }

        transformMatrixString = properties.getProperty("TransformMatrix");
        split = transformMatrixString.split("\\s");
        inverseTransformationMatrix = new Matrix3d();
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                inverseTransformationMatrix.setElement(i, j, Double.parseDouble(split[(i * 3) + j]));
            }
        }
        this.transformationMatrix = (Matrix3d)inverseTransformationMatrix.clone();
        this.inverseTransformationMatrix.invert();
        transformedOffset = new Vector3d(offset[0], offset[1], offset[2]);
        this.inverseTransformationMatrix.transform(transformedOffset);

        // The data file path is resolved against the header's directory, not the working
        // directory.
        imgFilename = mhdFile.getParent() + "/" + properties.getProperty("ElementDataFile");

        // properties needed for loading
        seriesID = properties.getProperty("DCM_SeriesInstanceUID");

        studyID = properties.getProperty("DCM_StudyInstanceUID");
        patientID = properties.getProperty("DCM_PatientID");
        accessionNumber = properties.getProperty("DCM_AccessionNumber");
        // A header without a series UID is taken as a mask. Its identifiers are then read from the
        // Referenced_* keys.
        if (seriesID == null) { // if there is no Series Instance UID then we presume this is a mask
            declareAsMask();
        }

        examinationDate = properties.getProperty("DCM_StudyDate");
        // For masks this is the referenced series UID, because declareAsMask has already replaced
        // seriesID. getROIID later parses this key as an int.
        key = seriesID;

        str = properties.getProperty("ElementType");
        // Any ElementType other than MET_UCHAR, including none, is read as 2-byte MET_USHORT.
        if ((str != null) && str.equals("MET_UCHAR")) {
            inputFormat = MET_UCHAR;
        }
    }

    private void declareAsMask() {
        isMask = true;
        seriesID = properties.getProperty("Referenced_SeriesInstanceUID");
        studyID = properties.getProperty("Referenced_StudyInstanceUID");
        patientID = properties.getProperty("Referenced_PatientID");
        // Masks carry no accession number of their own, so the patient ID is reused in that field.
        accessionNumber = patientID;
        organ = properties.getProperty("Organ");
        organObject = properties.getProperty("OrganObject");
    }

    public void setMaskedVolume(IMGVolume maskedVolume) {
        this.maskedVolume = maskedVolume;
    }

    /**
     * When this is turned on the black voxels of the mask will be removed from the original volume.
     * 
     * @param maskEnabled
     */
    public void setMaskEnabled(boolean maskEnabled) {
        this.maskEnabled = maskEnabled;
    }

    public boolean isMask() {
        return isMask;
    }

    public void setMask(boolean isMask) {
        this.isMask = isMask;
    }

    /**
     * This loads the slice with number 'sliceNr' into 'currentData', either from the cache or from the .img file.
     * 
     * @param sliceNr
     * @throws IOException
     */
    private synchronized void loadSlice(int sliceNr) throws IOException {
        if ((sliceNr < 0) || (sliceNr >= size)) {
            throw new IllegalArgumentException("sliceNr must be in [0," + (size - 1) + "]");
        }

        // if is already loaded we also do not have to do anything
        if ((currentSlice == sliceNr) && (currentData != null)) {
            return;
        }

        // A fully loaded volume is served by reference, so callers of getPixels share the slice
        // array.
        if (voxels != null) // if the whole volume has already been loaded just copy data
        {
            currentSlice = sliceNr;
            currentData = voxels[sliceNr];
            currentImage = null;
            return;
        }

        // The cache holds soft references, so the garbage collector may clear an entry. A cleared
        // entry makes get() return null and the slice is read again.
        SoftReference<short[]> entry = images.get(sliceNr);
        if (entry != null) {
            currentData = entry.get();
            if (currentData != null) { // found the right entry
                currentImage = null;
                currentSlice = sliceNr;
                return;
            }
        }
        // no else possible: we have to load the slice anew

        int stop = width * height;
        int pixel = 0; // pixel is index in the output slice

        // the slice the stream stands in: a slice taken from the cache leaves currentSlice elsewhere
        currentSlice = (int)((voxelNr + stop - 1) / stop) - 1;
        // Rewinding sets currentSlice to −1 and voxelNr to 0, matching the invariant for the start
        // of slice 0.
        if ((is == null) || (sliceNr <= currentSlice)) {
            // sliceNr <= currentSlice: the stream cannot be read backwards -> restart the stream.
            currentSlice = -1; // next slice to be read will be slice 0
            voxelNr = 0;
            if (is != null) {
                is.close();
            }
            is = new BufferedInputStream(new FileInputStream(new File(imgFilename)));
        } else if (voxelNr % stop != 0) {
            // skip the rest of a partially read slice (to finish the current slice)
            long toGo = stop - voxelNr % stop; // number of voxels left to go for the current slice

            long bytes;
            if (inputFormat == MET_USHORT) {
                bytes = toGo * 2; // 2 bytes per voxel for unsigned short
            } else {
                bytes = toGo;
            }

            // skip alone may stop early at the end of the buffer; skipNBytes throws an EOFException instead
            is.skipNBytes(bytes);

            voxelNr += toGo;
            assert (currentSlice == ((double)voxelNr / stop) - 1) : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp="
                            + (((double)voxelNr / stop) - 1);
        }
        // no else - we are at the beginning of a new slice

        currentData = new short[stop];

        assert (currentSlice == ((double)voxelNr / stop) - 1) : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp="
                        + (((double)voxelNr / stop) - 1);

        if (sliceNr > currentSlice + 1) // skip the unnecessary slices if possible
        {
            // skip (sliceNr - currentSlice - 1) slices
            long bytes;
            if (inputFormat == MET_USHORT) {
                // Example: 512×512 slices, MET_USHORT, currentSlice 0, target slice 3. Two slices
                // are skipped, 2·262144·2 = 1048576 bytes, and voxelNr grows by 524288.
                bytes = (sliceNr - currentSlice - 1) * stop * 2;
            } else {
                bytes = (sliceNr - currentSlice - 1) * stop;
            }

            // A short skip is also rejected (EOFException). The next read must start exactly at the
            // first voxel of the target slice.
            is.skipNBytes(bytes);
            voxelNr += ((sliceNr - currentSlice - 1) * stop);
        }
        // no else: we will load the next slice, that is the one behind the current stream position

        short s;
        try {
            do {
                if (inputFormat == MET_USHORT) {
                    s = readShort(is);
                } else {
                    s = readUChar(is);
                }
                currentData[pixel] = s;

                ++pixel;
                ++voxelNr;
            } while (pixel != stop);
        } catch (EOFException e) {
            throw new IOException("slice nr '" + sliceNr + "' read incomplete: reached the end of file at the " + pixel
                            + "th short; require " + stop);
        }

        // Each freshly read slice goes into the soft cache, so revisiting it does not touch the
        // stream.
        images.put(sliceNr, new SoftReference<short[]>(currentData));

        currentSlice = sliceNr;
        currentImage = null;

        assert (currentSlice == ((double)voxelNr / stop) - 1) : "cs=" + currentSlice + ", vNr=" + voxelNr + ", exp="
                        + (((double)voxelNr / stop) - 1);

        // After the last slice the stream is closed and set to null. Any later read reopens the
        // file from the start.
        if (currentSlice == size - 1) { // last image has been loaded -> close the file
            is.close();
            is = null;
        }
    }

    /**
     * load the whole volume.
     * 
     * @throws IOException
     */
    public void load() throws IOException {
        System.out.println("loading " + imgFilename);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(imgFilename)));

        if (is != null) {
            is.close();
        }

        is = null;
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    /**
     * load the whole volume from the given stream.
     * 
     * @param in
     * @throws IOException
     */
    public void load(BufferedInputStream in) throws IOException {
        int stop = width * height;
        int pixel = 0; // pixel is index in the output slice
        short[] data = new short[stop];
        // TODO this reads in all the images, it should read only the needed ones
        int sliceNr = 0;
        short s;
        try {
            for (;;) {
                if (inputFormat == MET_USHORT) {
                    s = readShort(in);
                } else {
                    s = readUChar(in);
                }
                data[pixel] = s;

                ++pixel;
                if ((pixel == stop)) {
                    // process data
                    images.put(sliceNr, new SoftReference<short[]>(data));

                    sliceNr++;
                    if (sliceNr == size) { // read complete
                        return;
                    }

                    pixel = 0;
                    data = new short[stop];
                }
            }
        } catch (EOFException e) {
            throw new IOException("slice nr '" + sliceNr + "' read incomplete: reached the end of file at the " + pixel
                            + "th short (voxel " + ((pixel * sliceNr)) + "); require " + stop);
        }
    }

    /**
     * Reads one little-endian 16-bit value: the first byte is the low byte. For example, bytes
     * 0x34 0x12 give 0x1234. OR-ing both reads detects end of stream on either byte.
     */
    public static final short readShort(InputStream in) throws IOException {
        int ch2 = in.read();
        int ch1 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        // Values above 32767 come back negative in Java's signed short. Treat them as unsigned
        // with & 0xFFFF.
        return (short)((ch1 << 8) + (ch2 << 0));
    }

    /**
     * Returns 0..255 widened to short, so MET_UCHAR data keeps its values and never turns
     * negative.
     */
    public static final short readUChar(InputStream in) throws IOException {
        int ch = in.read();
        if (ch < 0) {
            throw new EOFException();
        }
        return (short)ch;
    }

    /**
     * get the dimensions as int[] with dim = {width, height, resolution (=number of slices)}.
     * 
     * @return
     */
    @Override
    public int[] getDimension() {
        // The returned array is new on each call; changing it does not affect the volume.
        return new int[] {width, height, size};
    }

    /**
     * returns the number of slices
     * 
     * @return
     */
    public int getSize() {
        return size;
    }

    /** returns the filepath */
    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public double[] getOffset() {
        // The internal array is returned, so writing to it moves the volume's offset.
        // transformedOffset is not recomputed when that happens.
        return offset;
    }

    /** returns the intensity range as an array: {from, to} */
    @Override
    public short[] getIntensityRange() {
        return intensityRange;
    }

    /**
     * returns the specified slice as an image. Intended to display this object as an image slice.
     * 
     * @param i
     *            slice number
     * @return
     */
    @Override
    public Image getSlice(int i) throws NoSuchElementException
    {
        if ((i >= 0) && (i < size)) {
            try {
                loadSlice(i);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("Slice number " + i + " could not be loaded: " + e.getMessage());
            }

            if (currentImage == null) {
                ImageProcessor processor;
                // A mask with a known masked volume shows the masked volume's intensities over the
                // mask's extent, not the mask values. Where maskEnabled is true and the mask is 0,
                // the excerpt pixel stays 0.
                if (isMask && (maskedVolume != null)) {
                    short[] excerpt = new short[width * height];

                    // get the coordinate of this volume in the maskedVolume
                    int[] offset = maskedVolume.getVoxelCoordinates4RelativePoint(this.getOffset());
                    short[] pixels;

                    try {
                        pixels = maskedVolume.getPixels(offset[2] + i);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Slice number " + i + " could not be loaded from masked volume: " + e.getMessage());
                    }

                    for (int j = 0; j < height; ++j) {
                        for (int j2 = 0; j2 < width; ++j2) {
                            // currentData still holds this mask's slice i. The masked volume loads
                            // its own slice into its own fields.
                            if (maskEnabled && (currentData[(j * width) + j2] == 0)) {
                                continue; // if masking is turned on and the mask is black here discard this value
                            }

                            // copy the needed subset from this volume from the maskedVolume
                            excerpt[(j * width) + j2] = pixels[((offset[1] + j) * maskedVolume.width) + offset[0] + j2];
                        }
                    }

                    processor = new ShortProcessor(width, height, excerpt, colorModel);
                } else {
                    processor = new ShortProcessor(width, height, currentData, colorModel);
                }

                currentImage = processor.createImage();
            }
            return currentImage;
        } else {
            throw new NoSuchElementException("Slice number must be in [0," + (size - 1) + "]");
        }

    }

    /**
     * returns the data (short[] as: arr[index_in_slice] = value_of_voxel) of the 2D slice.
     * 
     * @param i
     *            - the slice
     * @return - the data of the slice corresponding to the mask [index = (n_x * width) + n_y -> value = data[index]]
     * @throws IOException
     */
    public short[] getPixels(int i) throws NoSuchElementException, IOException {
        // The returned array is the live slice buffer. It is shared with the cache or the loaded
        // volume, so changes to it show up in later reads.
        if ((i >= 0) && (i < size)) {
            loadSlice(i);
            return currentData;
        } else {
            throw new NoSuchElementException("Slice number must be in [0," + (size - 1) + "]; is " + i);
        }
    }

    /**
     * return how many millimeters a voxel represents.
     * 
     * @return
     */
    @Override
    public double[] getSpacing() {
        return spacing;
    }

    /** returns the transformation matrix as a string as in a .mhd file. */
    public String getTransformMatrixString() {
        return transformMatrixString;
    }

    /** Two volumes are equal if they refer to the same .img file. */
    public boolean equals(DataObject d) {
        if (imgFilename == null) {
            return false;
        }

        try {
            return imgFilename.equals(((IMGVolume)d).imgFilename);
        } catch (ClassCastException e) {
            return false;
        }
    }

    public boolean equal(DataObject d) {
        return equals(d);
    }

    /** Returns the primary key. */
    @Override
    public String getPrimaryKey() {
        return key;
    }

    /**
     * get the weight.
     */
    public double getWeight() {
        return weight;
    }

    /**
     * Set the primary key.
     */
    @Override
    public void setPrimaryKey(String newId) {
        key = newId;
    }

    /** returns all properties in the .mhd file. */
    public Properties getProperties() {
        return properties;
    }

    /**
     * set the weight.
     */
    public void setWeight(double w) {
        weight = w;
    }

    /**
     * returns a description of dimension, spacing, offset, file and class of this volume.
     */
    @Override
    public String toString() {
        return "IMG Volume:   dim = " + Arrays.toString(getDimension()) + "\n" + "              spacing = " + Arrays.toString(getSpacing())
                        + "\n" + "              offset = " + Arrays.toString(getOffset()) + "\n" + "    File: " + filename + "\n"
                        + "    class: " + classNr;
    }

    /**
     * clustering the volumes to different class.
     * 
     * @return the class number
     */
    public int getClassNr() {
        return classNr;
    }

    /**
     * set the class number.
     * 
     * @param c
     *            the class number
     */
    public void setClassNr(int c) {
        classNr = c;
    }

    /**
     * returns the voxel at the given coordinates [x, y, z]; it is taken from the loaded volume or a cached slice if available, otherwise
     * it is read directly from the .img file.
     * 
     * @param xyz
     * @return
     */
    @Override
    public short getVoxel(int[] xyz) {
        // Coordinates are [x, y, z] with z as the slice index. They are not range-checked, so an
        // index outside the volume throws ArrayIndexOutOfBoundsException.
        if (xyz.length != 3) {
            throw new IllegalArgumentException("This voxel must be of length ");
        }

        // if the whole dataset has been loaded return the value
        if (voxels != null) {
            return voxels[xyz[2]][(xyz[1] * width) + xyz[0]];
        }
        // no else -> the dataset/slice with the voxel needs to be loaded

        int sliceNr = xyz[2];

        SoftReference<short[]> img = images.get(sliceNr);
        if (img != null) {
            short[] data = img.get();
            if (data != null) {
                return data[(xyz[1] * width) + xyz[0]];
                // no else - might be unloaded
            }
        } // else no else -> slice has not yet been read

        // Linear voxel index in the data file. For example, on 512×512 slices, [10, 2, 3] gives
        // 3·262144 + 2·512 + 10 = 787466.
        long targetVoxel = (sliceNr * width * height) + (xyz[1] * width) + xyz[0];

        short voxel = -1;
        try {
            // stream not open or stream position is beyond the requested voxel (to reset the stream)
            if ((is == null) || (voxelNr > targetVoxel)) {
                if (is != null) {
                    is.close();
                }
                is = new BufferedInputStream(new FileInputStream(new File(imgFilename)));
                voxelNr = 0;
                currentSlice = -1; // next slice to be read will be slice 0
            }
            // no else: currentSlice and voxelNr are up to date

            if (targetVoxel > voxelNr) {
                long bytes;
                if (inputFormat == MET_USHORT) {
                    bytes = (targetVoxel - voxelNr) * 2; // 2 bytes per voxel for unsigned short
                } else {
                    bytes = (targetVoxel - voxelNr);
                }

                // skip (targetVoxel - voxelNr) voxels; skipNBytes throws an EOFException at the end of the file
                is.skipNBytes(bytes);
            }
            // no else -> we can go on reading right away

            if (inputFormat == MET_USHORT) {
                voxel = readShort(is);
            } else {
                voxel = readUChar(is);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Voxel " + Arrays.toString(xyz) + " of volume '" + filename + "'" + " could not be loaded: "
                            + e.getMessage(), e);
        }
        // Afterwards the stream sits inside a slice. currentData is cleared so the next loadSlice
        // cannot reuse stale data, and it finishes the partial slice before going on.
        voxelNr = targetVoxel + 1;
        currentSlice = sliceNr;
        currentData = null;
        return voxel;
    }

    /**
     * returns all voxels and loads the whole volume now (if it has been loaded before it won't be loaded again)
     * 
     * @return
     */
    @Override
    public short[][] getVoxels() {
        if (voxels != null) {
            return voxels;
        }

        @SuppressWarnings("hiding")
        short[][] voxels = new short[size][];
        // Each entry is the same array that loadSlice holds. Cached slices are shared, not copied.
        for (int i = 0; i < size; ++i) {
            try {
                loadSlice(i);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("IOException when (re-)loading slice " + i + " of '" + imgFilename + "': " + e.getMessage(), e);
            }
            voxels[i] = currentData;
        }

        this.voxels = voxels;
        return this.voxels;
    }

    /**
     * deletes all voxels from memory that have been cached for this instance.
     */
    @Override
    public void gc() {
        this.voxels = null;
    }

    public String getPatientID() {
        return patientID;
    }

    public String getAccesionNumber() {
        return accessionNumber;
    }

    public String getStudyID() {
        return studyID;
    }

    public String getSeriesID() {
        return seriesID;
    }

    /**
     * Writes one file per slice, named prefix + four-digit index + "." + extension, for example
     * "out0007.png". One ARGB buffer is reused, and each slice is drawn over the previous
     * contents.
     */
    public void saveImages(String filePrefix, String extension) throws IOException {
        int[] dim = getDimension();
        BufferedImage bi = new BufferedImage(dim[0], dim[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        for (int i = 0; i < size; i++) {
            Image nextImage = getSlice(i);

            g2d.drawImage(nextImage, 0, 0, null);
            ImageIO.write(bi, extension, new File(filePrefix + String.format("%04d", i) + "." + extension));
        }
        g2d.dispose();
    }

    public Matrix3d getInverseTransformationMatrix() {
        return inverseTransformationMatrix;
    }

    /**
     * return the real world coordinates of the given integer coordinates in voxel space.
     * 
     * @param voxel_coordinates
     *            - the volume coordinates
     * @return the real world coordinates in mm
     */
    public double[] getRealWorldCoordinates(int[] voxel_coordinates) {

        if ((voxel_coordinates[0] < 0) || (voxel_coordinates[0] >= width)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(voxel_coordinates) + "; width must be in [0,"
                            + width + "[");
        } else if ((voxel_coordinates[1] < 0) || (voxel_coordinates[1] >= height)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(voxel_coordinates) + "; height must be in [0,"
                            + height + "[");
        } else if ((voxel_coordinates[2] < 0) || (voxel_coordinates[2] >= size)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(voxel_coordinates) + "; depth must be in [0,"
                            + size + "[");
        }

        // Maps voxel indices to world coordinates as M·v + offset. For example, with the identity
        // matrix and offset (−100, −100, 0), voxel (10, 20, 3) maps to (−90, −80, 3). Spacing is
        // not applied in this computation.
        Tuple3d tuple = new Vector3d(new double[] {voxel_coordinates[0],
            voxel_coordinates[1],
            voxel_coordinates[2],});
        transformationMatrix.transform(tuple);
        tuple.add(new Vector3d(new double[] {offset[0], offset[1], offset[2]}));

        return new double[] {tuple.x, tuple.y, tuple.z};
    }

    @Override
    public int[] getVoxelCoordinates(double[] point) {
        // Inverse of getRealWorldCoordinates, rounded to the nearest voxel. A point that rounds
        // outside the volume throws NoSuchElementException instead of being clamped.
        int[] coord = getVoxelCoordinates(point, getInverseTransformationMatrix(), transformedOffset);

        // coordinates have to lie within this volume
        if ((coord[0] < 0) || (coord[0] >= width)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; width must be in [0," + width + "["
                            );
        } else if ((coord[1] < 0) || (coord[1] >= height)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; height must be in [0," + height
                            + "[");
        } else if ((coord[2] < 0) || (coord[2] >= size)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; depth must be in [0," + size + "["
                            );
        }

        return coord;
    }

    /**
     * Compute the voxel coordinates of the given real world coordinate relative to this instance. This means that the offset of this image
     * is discarded.
     * 
     * @param point
     *            - the real world coordinates
     * @return - the voxel coordinates [x, y, z] relative to the origin of this volume
     */
    public int[] getVoxelCoordinates4RelativePoint(double[] point) {
        // The offset is not subtracted, so the point is taken as a displacement from this volume's
        // origin.
        int[] coord = getVoxelCoordinates(point, getInverseTransformationMatrix());

        // coordinates have to lie within this volume
        if ((coord[0] < 0) || (coord[0] >= width)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; width must be in [0," + width + "["
                            + " for " + this.toString());
        } else if ((coord[1] < 0) || (coord[1] >= height)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; height must be in [0," + height
                            + "[" + " for " + this.toString());
        } else if ((coord[2] < 0) || (coord[2] >= size)) {
            throw new NoSuchElementException("Illegal voxel coordinate " + Arrays.toString(coord) + "; depth must be in [0," + size + "["
                            + " for " + this.toString());
        }

        return coord;
    }

    /**
     * Math.round rounds halves upward. For example, 2.5 gives 3 and −2.5 gives −2.
     */
    public static int[] getVoxelCoordinates(double[] realCoordinate, Matrix3d invertedTransformationMatrix) {
        if (realCoordinate.length != 3) {
            throw new IllegalArgumentException("Cannot transform a non-3D coordinate (is " + realCoordinate.length + "D)");
        }

        // multiply inverted transformation matrix to the vector
        Tuple3d tuple = new Vector3d(realCoordinate);
        invertedTransformationMatrix.transform(tuple);

        int[] coordinates = new int[3];
        coordinates[0] = (int)Math.round(tuple.x); // TODO cutting, interpolation??
        coordinates[1] = (int)Math.round(tuple.y);
        coordinates[2] = (int)Math.round(tuple.z);

        return coordinates;
    }

    public static int[] getVoxelCoordinates(double[] realCoordinate, Matrix3d invertedTransformationMatrix, Tuple3d transformedOffset) {
        if (realCoordinate.length != 3) {
            throw new IllegalArgumentException("Cannot transform a non-3D coordinate (is " + realCoordinate.length + "D)");
        }

        // 1. multiply inverted transformation matrix to the vector
        Tuple3d tuple = new Vector3d(realCoordinate);
        invertedTransformationMatrix.transform(tuple);

        // 2. subtract the transformed offset of the image
        tuple.sub(transformedOffset);

        int[] coordinates = new int[3];
        coordinates[0] = (int)Math.round(tuple.x); // TODO cutting, interpolation??
        coordinates[1] = (int)Math.round(tuple.y);
        coordinates[2] = (int)Math.round(tuple.z);

        return coordinates;
    }

    @Override
    public int getROIID() {
        // Masks are keyed by an integer ROI id. A non-numeric key throws NumberFormatException
        // here.
        if (isMask) { // the key of a mask volume is the roid
            return Integer.parseInt(key);
        }
        return -1; // images do not know their roids
    }

    @Override
    public int getVolumeID() {
        // A mask reports the volume ID of the volume it masks.
        if (isMask) { // masks do not have volumeIDs
            if (maskedVolume != null) {
                return maskedVolume.getVolumeID();
            }
            return -1; // we do not know our maskedVolume so we do not know our volumeID
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getOrgan() {
        return organ;
    }

    public void setOrgan(String organ, String organObject) {
        this.organ = organ;
        this.organObject = organObject;
    }

    @Override
    public void setRoiID(int rid) { // TODO write through DB!!
        if (isMask && (maskedVolume != null)) {
            // On a mask this writes rid into the masked volume's key, which getVolumeID reads. Any
            // other volume rejects the call.
            maskedVolume.setVolumeID(rid);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setVolumeID(int vid) {
        key = vid + "";
    }

    public void setExaminationDate(String examinationDate) {
        this.examinationDate = examinationDate;
    }

    public String getExaminationDate() {
        return examinationDate;
    }

    public String getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }

    protected int getInputFormat() {
        return inputFormat;
    }

    protected void setInputFormat(int inputFormat) {
        this.inputFormat = inputFormat;
    }

    protected void setFilename(String filename) {
        // Only lowercase endings are accepted here. Cutting three characters keeps the dot, so
        // "x.img" becomes "x.mhd".
        if (filename.endsWith(".img")) {
            this.imgFilename = filename;

            this.filename = filename.substring(0, filename.length() - 3) + "mhd";
        } else if (filename.endsWith(".mhd")) {
            this.filename = filename;

            this.imgFilename = filename.substring(0, filename.length() - 3) + "img";
        } else {
            throw new IllegalArgumentException("Only accept .img and .mhd files as input format");
        }
    }
}
