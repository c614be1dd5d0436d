package hec.surface;

/**
 * Cell volume and face area tables for a surface subbasin.
 */
@SuppressWarnings("javadoc")
public class MeshBathymetry {
    private String _name;
    private int _originalUnitSystem;
    private int[][] _cellVolumeElevationInfo;
    private double[][] _cellVolumeElevationValues;
    private int[][] _faceAreaElevationInfo;
    private double[][] _faceAreaElevationValues;

    /**
     * The table arrays stay null until their setters are called; only the name and unit system get
     * defaults.
     */
    public MeshBathymetry() {
        _name = "";
        _originalUnitSystem = 0;
    }

    /**
     * Deep-copies the supplied bathymetry.
     */
    public MeshBathymetry(MeshBathymetry meshBathymetry) {
        // Every table getter is dereferenced without a null check, so copying an instance whose
        // tables were never set throws NullPointerException.
        _name = meshBathymetry.getName();
        _originalUnitSystem = meshBathymetry.getOriginalUnitSystem();
        // The copy keeps only columns 0 and 1 of each cell row, since every row is taken to be an
        // [offset, count] pair; a wider source row is truncated and a shorter one throws
        // ArrayIndexOutOfBoundsException.
        int size0 = meshBathymetry.getCellVolumeElevationInfo().length;
        int size1 = 2;
        _cellVolumeElevationInfo = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            // Offsets are copied as they stand, so the copied info table still indexes into the
            // copied values table in the same positions.
            _cellVolumeElevationInfo[i][0] = meshBathymetry.getCellVolumeElevationInfo()[i][0];
            _cellVolumeElevationInfo[i][1] = meshBathymetry.getCellVolumeElevationInfo()[i][1];
        }
        size0 = meshBathymetry.getCellVolumeElevationValues().length;
        size1 = 2;
        _cellVolumeElevationValues = new double[size0][size1];
        for (int i = 0; i < size0; i++) {
            _cellVolumeElevationValues[i][0] = meshBathymetry.getCellVolumeElevationValues()[i][0];
            _cellVolumeElevationValues[i][1] = meshBathymetry.getCellVolumeElevationValues()[i][1];
        }
        size0 = meshBathymetry.getFaceAreaElevationInfo().length;
        size1 = 2;
        _faceAreaElevationInfo = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _faceAreaElevationInfo[i][0] = meshBathymetry.getFaceAreaElevationInfo()[i][0];
            _faceAreaElevationInfo[i][1] = meshBathymetry.getFaceAreaElevationInfo()[i][1];
        }
        // Face rows are copied as four columns and cell rows as two; changing the row width of
        // either values table requires changing the matching size1 here.
        size0 = meshBathymetry.getFaceAreaElevationValues().length;
        size1 = 4;
        _faceAreaElevationValues = new double[size0][size1];
        for (int i = 0; i < size0; i++) {
            _faceAreaElevationValues[i][0] = meshBathymetry.getFaceAreaElevationValues()[i][0];
            _faceAreaElevationValues[i][1] = meshBathymetry.getFaceAreaElevationValues()[i][1];
            _faceAreaElevationValues[i][2] = meshBathymetry.getFaceAreaElevationValues()[i][2];
            _faceAreaElevationValues[i][3] = meshBathymetry.getFaceAreaElevationValues()[i][3];
        }
    }

    /**
     * @return    subbasin name
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the subbasin name.
     * 
     * @param    name
     */
    public void setName(String name) {
        this._name = name;
    }

    public int getOriginalUnitSystem() {
        return _originalUnitSystem;
    }

    public void setOriginalUnitSystem(int unitSystem) {
        this._originalUnitSystem = unitSystem;
    }

    /**
     * array containing the elevation/volume data descriptors for each cell
     * [nCells][2]: 0 = offset of first element in the values array, 1 = number of 
     * elevation/volume values
     */
    public int[][] getCellVolumeElevationInfo() {
        return _cellVolumeElevationInfo;
    }

    /**
     * Sets cell elevation/volume data descriptors.
     * @param    info
     */
    public void setCellVolumeElevationInfo(int[][] info) {
        // The array is stored by reference, not copied, so later changes made by the caller are
        // visible through this object.
        this._cellVolumeElevationInfo = info;
    }

    /**
     * @return    array containing the (2,nCells) values of [elevation, volume]
     */
    public double[][] getCellVolumeElevationValues() {
        return _cellVolumeElevationValues;
    }

    /**
     * Sets cell volume/elevation data. array containing the (2,nCells) values of [elevation, volume].
     * @param    values
     */
    public void setCellVolumeElevationValues(double[][] values) {
        this._cellVolumeElevationValues = values;
    }

    /**
     * @return    array containing the elevation/area data descriptors for each 
     * face: [nFaces][2]: 0 = offset of first element in the values array,
     * 1 = number of elevation/area values
     */
    public int[][] getFaceAreaElevationInfo() {
        return _faceAreaElevationInfo;
    }

    /**
     * Sets face area/elevation data descriptors.
     * @param    info
     */
    public void setFaceAreaElevationInfo(int[][] info) {
        this._faceAreaElevationInfo = info;
    }

    /**
     * @return    array containing the (4,nFaces) face area/elevation values
     */
    public double[][] getFaceAreaElevationValues() {
        return _faceAreaElevationValues;
    }

    /**
     * Sets face area/elevation data array containing the (4,nFaces) values.
     * @param    values
     */
    public void setFaceAreaElevationValues(double[][] values) {
        this._faceAreaElevationValues = values;
    }
}
