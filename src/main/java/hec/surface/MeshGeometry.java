/*
 * Holds the mesh geometry of one subbasin as arrays over cells, nodes and faces. These cover
 * coordinates, areas, travel lengths, the nodes of each cell and face, face normals and lengths,
 * and paired info and values integer tables. Instances are filled through setters and handed to
 * Native2DSolver.initializeSubbasinGeometry; each setter keeps the caller's array itself. The copy
 * constructor builds new arrays for every field, except that the travel lengths may be null and
 * then stay null. getNumberFaces derives the face count from the face vector length array, so that
 * array fixes the count callers see.
 */
package hec.surface;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Represents the geometry of a subbasin.
 */
@SuppressWarnings("javadoc")
public class MeshGeometry {
    /**
     * Stays "" from the no-argument constructor until setName.
     */
    private String _name;
    private int _originalUnitSystem;
    private double[][] _cellCoordinates;
    /**
     * Exposed only as getCellAreas and setCellAreas, so under Jackson's default accessor naming
     * its property is cellAreas.
     */
    private double[] _cellBathAreas;
    /**
     * The only array the copy constructor accepts as null; it stays null until setCellTravelLength
     * supplies one.
     */
    private double[] _cellTravelLength;
    /**
     * Both counts are stored as given and copied unchanged; no code here compares them with any
     * array length.
     */
    private int _numberInternalCells;
    private int _maxNumberNodesPerCell;
    private int[][] _cellFaceOrientationInfo;
    private int[][] _cellFaceOrientationValues;
    private int[][] _cellNodeIndices;
    private int[][] _nodeCellInfo;
    private int[] _nodeCellValues;
    private double[][] _nodeCoordinates;
    private int[][] _nodeFaceOrientationInfo;
    private int[][] _nodeFaceOrientationValues;
    private int[][] _faceNodeIndices;
    private double[][] _faceNormalVector;
    private double[] _faceVectorLength;

    /**
     * Gives values only to the name and unit system, so every array field starts null. The copy
     * constructor reads the length of every array but the travel lengths, so all of them must be
     * set before such a geometry can be copied.
     */
    public MeshGeometry() {
        _name = "";
        _originalUnitSystem = 0;
    }

    /**
     * Each fixed-width table copies columns 0 and 1 of every row into a new row two wide. This
     * covers the cell and node coordinates, the orientation info and values, the node cell info,
     * the face node indices and the face normals. A source row shorter than two throws
     * ArrayIndexOutOfBoundsException, and a wider row yields a two-wide copy.
     */
    public MeshGeometry(MeshGeometry meshGeometry) {
        _name = meshGeometry.getName();
        _originalUnitSystem = meshGeometry.getOriginalUnitSystem();
        int size0 = meshGeometry.getCellCoordinates().length;
        int size1 = 2;
        _cellCoordinates = new double[size0][size1];
        for (int i = 0; i < size0; i++) {
            _cellCoordinates[i][0] = meshGeometry.getCellCoordinates()[i][0];
            _cellCoordinates[i][1] = meshGeometry.getCellCoordinates()[i][1];
        }
        // Cell areas and the later one-dimensional arrays are copied value by value into new
        // arrays of the source length; a null source array throws NullPointerException.
        size0 = meshGeometry.getCellAreas().length;
        _cellBathAreas = new double[size0];
        for (int i = 0; i < size0; i++)
            _cellBathAreas[i] = meshGeometry.getCellAreas()[i];
        // Plain counts, copied by value.
        _numberInternalCells = meshGeometry.getNumberInternalCells();
        _maxNumberNodesPerCell = meshGeometry.getMaxNumberNodesPerCell();
        size0 = meshGeometry.getCellFaceOrientationInfo().length;
        size1 = 2;
        _cellFaceOrientationInfo = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _cellFaceOrientationInfo[i][0] = meshGeometry.getCellFaceOrientationInfo()[i][0];
            _cellFaceOrientationInfo[i][1] = meshGeometry.getCellFaceOrientationInfo()[i][1];
        }
        size0 = meshGeometry.getCellFaceOrientationValues().length;
        size1 = 2;
        _cellFaceOrientationValues = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _cellFaceOrientationValues[i][0] = meshGeometry.getCellFaceOrientationValues()[i][0];
            _cellFaceOrientationValues[i][1] = meshGeometry.getCellFaceOrientationValues()[i][1];
        }
        // Cell node rows are copied whole, each as wide as its source row.
        size0 = meshGeometry.getCellNodeIndices().length;
        _cellNodeIndices = new int[size0][];
        for (int i = 0; i < size0; i++) {
            // A null row in the source throws NullPointerException here, since its length is read.
            size1 = meshGeometry.getCellNodeIndices()[i].length;
            _cellNodeIndices[i] = new int[size1];
            for (int j = 0; j < size1; j++)
                _cellNodeIndices[i][j] = meshGeometry.getCellNodeIndices()[i][j];
        }
        size0 = meshGeometry.getNodeCellInfo().length;
        size1 = 2;
        _nodeCellInfo = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _nodeCellInfo[i][0] = meshGeometry.getNodeCellInfo()[i][0];
            _nodeCellInfo[i][1] = meshGeometry.getNodeCellInfo()[i][1];
        }
        size0 = meshGeometry.getNodeCellValues().length;
        _nodeCellValues = new int[size0];
        for (int i = 0; i < size0; i++)
            _nodeCellValues[i] = meshGeometry.getNodeCellValues()[i];
        size0 = meshGeometry.getNodeCoordinates().length;
        size1 = 2;
        _nodeCoordinates = new double[size0][size1];
        for (int i = 0; i < size0; i++) {
            _nodeCoordinates[i][0] = meshGeometry.getNodeCoordinates()[i][0];
            _nodeCoordinates[i][1] = meshGeometry.getNodeCoordinates()[i][1];
        }
        size0 = meshGeometry.getNodeFaceOrientationInfo().length;
        size1 = 2;
        _nodeFaceOrientationInfo = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _nodeFaceOrientationInfo[i][0] = meshGeometry.getNodeFaceOrientationInfo()[i][0];
            _nodeFaceOrientationInfo[i][1] = meshGeometry.getNodeFaceOrientationInfo()[i][1];
        }
        size0 = meshGeometry.getNodeFaceOrientationValues().length;
        size1 = 2;
        _nodeFaceOrientationValues = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _nodeFaceOrientationValues[i][0] = meshGeometry.getNodeFaceOrientationValues()[i][0];
            _nodeFaceOrientationValues[i][1] = meshGeometry.getNodeFaceOrientationValues()[i][1];
        }
        size0 = meshGeometry.getFaceNodeIndices().length;
        size1 = 2;
        _faceNodeIndices = new int[size0][size1];
        for (int i = 0; i < size0; i++) {
            _faceNodeIndices[i][0] = meshGeometry.getFaceNodeIndices()[i][0];
            _faceNodeIndices[i][1] = meshGeometry.getFaceNodeIndices()[i][1];
        }
        size0 = meshGeometry.getFaceNormalVector().length;
        size1 = 2;
        _faceNormalVector = new double[size0][size1];
        for (int i = 0; i < size0; i++) {
            _faceNormalVector[i][0] = meshGeometry.getFaceNormalVector()[i][0];
            _faceNormalVector[i][1] = meshGeometry.getFaceNormalVector()[i][1];
        }
        // The length of this copy becomes the copy's getNumberFaces result.
        size0 = meshGeometry.getFaceVectorLength().length;
        _faceVectorLength = new double[size0];
        for (int i = 0; i < size0; i++)
            _faceVectorLength[i] = meshGeometry.getFaceVectorLength()[i];
        // Travel lengths are optional. A null source leaves the copy's field null rather than
        // throwing, unlike the arrays above.
        if(meshGeometry.getCellTravelLength() != null) {
            size0 = meshGeometry.getCellTravelLength().length;
            _cellTravelLength = new double[size0];
            for (int i = 0; i < size0; i++)
                _cellTravelLength[i] = meshGeometry.getCellTravelLength()[i];
        }
    }
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public int getOriginalUnitSystem() {
        return _originalUnitSystem;
    }

    public void setOriginalUnitSystem(int unitSystem) {
        this._originalUnitSystem = unitSystem;
    }

    public double[][] getCellCoordinates() {
        return _cellCoordinates;
    }

    /**
     * Like every array setter in this class, keeps the caller's array itself. The caller's later
     * edits show through the getter and are taken up by any copy made afterwards.
     */
    public void setCellCoordinates(double[][] coordinates) {
        this._cellCoordinates = coordinates;
    }

    public double[] getCellAreas() {
        return _cellBathAreas;
    }

    public void setCellAreas(double[] area) {
        this._cellBathAreas = area;
    }

    public int getNumberInternalCells() {
        return _numberInternalCells;
    }

    public void setNumberInternalCells(int count) {
        this._numberInternalCells = count;
    }

    public int getMaxNumberNodesPerCell() {
        return _maxNumberNodesPerCell;
    }

    public void setMaxNumberNodesPerCell(int maxNumberNodes) {
        this._maxNumberNodesPerCell = maxNumberNodes;
    }

    public int[][] getCellFaceOrientationInfo() {
        return _cellFaceOrientationInfo;
    }

    public void setCellFaceOrientationInfo(int[][] info) {
        this._cellFaceOrientationInfo = info;
    }

    public int[][] getCellFaceOrientationValues() {
        return _cellFaceOrientationValues;
    }

    public void setCellFaceOrientationValues(int[][] values) {
        this._cellFaceOrientationValues = values;
    }

    public int[][] getCellNodeIndices() {
        return _cellNodeIndices;
    }

    public void setCellNodeIndices(int[][] indices) {
        this._cellNodeIndices = indices;
    }

    public int[][] getNodeCellInfo() {
        return _nodeCellInfo;
    }

    public void setNodeCellInfo(int[][] info) {
        this._nodeCellInfo = info;
    }

    public int[] getNodeCellValues() {
        return _nodeCellValues;
    }

    public void setNodeCellValues(int[] values) {
        this._nodeCellValues = values;
    }

    public double[][] getNodeCoordinates() {
        return _nodeCoordinates;
    }

    public void setNodeCoordinates(double[][] coordinates) {
        this._nodeCoordinates = coordinates;
    }

    public int[][] getNodeFaceOrientationInfo() {
        return _nodeFaceOrientationInfo;
    }

    public void setNodeFaceOrientationInfo(int[][] info) {
        this._nodeFaceOrientationInfo = info;
    }

    public int[][] getNodeFaceOrientationValues() {
        return _nodeFaceOrientationValues;
    }

    public void setNodeFaceOrientationValues(int[][] values) {
        this._nodeFaceOrientationValues = values;
    }

    public int[][] getFaceNodeIndices() {
        return _faceNodeIndices;
    }

    public void setFaceNodeIndices(int[][] indexes) {
        this._faceNodeIndices = indexes;
    }

    public double[][] getFaceNormalVector() {
        return _faceNormalVector;
    }

    public void setFaceNormalVector(double[][] vector) {
        this._faceNormalVector = vector;
    }

    public double[] getFaceVectorLength() {
        return _faceVectorLength;
    }

    public void setFaceVectorLength(double[] length) {
        this._faceVectorLength = length;
    }

    /**
     * Computed as the length of the face vector length array; for example, 120 lengths give 120
     * faces. It throws NullPointerException while that array is null. JsonIgnore keeps Jackson
     * from writing it as a property, and there is no setter for it.
     */
    public @JsonIgnore
    int getNumberFaces() {
        return _faceVectorLength.length;
    }

    public double[] getCellTravelLength() {
        return _cellTravelLength;
    }
    
    /**
     * May be given null; a copy made afterwards then keeps its travel lengths null as well.
     */
    public void setCellTravelLength( double[] cellTravelLength) {
        this._cellTravelLength = cellTravelLength;
    }
}
