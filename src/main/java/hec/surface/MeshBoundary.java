/*
 * Holds one boundary condition of a mesh flow area. It records the condition's type, the faces and
 * nodes it covers with a fraction for each face, and the data only some types use: gage names for
 * flow and stage, or matching stage and flow arrays for a rating curve. Instances are filled
 * through setters or made by the copy constructor, then passed to the Native2DSolver boundary
 * setters along with a subbasin and area name. Every array setter except setFaceFractions keeps
 * the caller's array itself, so later edits by the caller show through the getters.
 */
package hec.surface;

/**
 * Represents the boundary of a mesh.
 */
public class MeshBoundary {
    private String _flowAreaName;
    private String _bcLineName;
    /**
     * Package-private, so any class in hec.surface can read or assign it directly without going
     * through setBoundaryType.
     */
    MeshBoundaryType _boundaryType;
    private double[] _faceFraction;
    private int[] _faceIndex;
    private int[] _nodeIndex;
    /**
     * Starts at 0.0001 from the no-argument constructor and is carried over by the copy
     * constructor for every type.
     */
    private double _slope;
    /**
     * rating curve parameters. this is the matching array of stage and flow
     * values.
     */
    private double[] _stage;
    /**
     * Matched index by index with _stage, and null until setRatingCurve or a rating-curve copy
     * assigns it.
     */
    private double[] _flow;
    /**
     * These initializers run before either constructor body. A copy therefore keeps them for each
     * field its type does not copy; for example, a FLOW copy has an empty stage gage name and
     * initial stage true.
     */
    private String _ratingCurveName = "";
    private String _stageGageName = "";
    private Boolean _useInitialStage = true;
    private String _flowGageName = "";
    /**
     * Stays 0.0 unless set, and is copied for every boundary type.
     */
    private double _ratioOfSubbasinBaseflow;

    /**
     * Creates an undefined boundary.
     */
    public MeshBoundary() {
        _flowAreaName = "";
        _bcLineName = "";
        // UNDEFINED has no case in the copy constructor's switch. A boundary left at this type
        // cannot be copied until setBoundaryType gives it another type.
        _boundaryType = MeshBoundaryType.UNDEFINED;
        _slope = 0.0001;
        _ratioOfSubbasinBaseflow = 0.0;
    }

    /**
     * Deep-copies the supplied boundary.
     * @param meshBoundary
     */
    public MeshBoundary(MeshBoundary meshBoundary) {
        _flowAreaName = meshBoundary.getFlowAreaName();
        _bcLineName = meshBoundary.getBCLineName();
        // Each case copies only the fields its type uses. A null type makes this switch throw
        // NullPointerException before any case runs.
        switch (meshBoundary.getBoundaryType()) {
            case FLOW: {
                _boundaryType = MeshBoundaryType.FLOW;
                _flowGageName = meshBoundary.getFlowGageName();
                break;
            }
            case STAGE: {
                _boundaryType = MeshBoundaryType.STAGE;
                _stageGageName = meshBoundary.getStageGageName();
                _useInitialStage = meshBoundary.isUseInitialStage();
                break;
            }
            case NORMAL_DEPTH: {
                _boundaryType = MeshBoundaryType.NORMAL_DEPTH;
                break;
            }
            case RATING_CURVE: {
                _boundaryType = MeshBoundaryType.RATING_CURVE;
                _ratingCurveName = meshBoundary.getRatingCurveName();
                // Stage and flow are copied into new arrays, each sized from its own source array.
                // Both must be non-null on a RATING_CURVE source.
                int size0 = meshBoundary.getRatingCurveStage().length;
                _stage = new double[size0];
                for (int i = 0; i < size0; i++)
                    _stage[i] = meshBoundary.getRatingCurveStage()[i];
                size0 = meshBoundary.getRatingCurveFlow().length;
                _flow = new double[size0];
                for (int i = 0; i < size0; i++)
                    _flow[i] = meshBoundary.getRatingCurveFlow()[i];
                break;
            }
            case NONE: {
                _boundaryType = MeshBoundaryType.NONE;
                break;
            }
            // UNDEFINED lands here and throws, and so would any type added to the enum without a
            // case.
            default: {
                throw new IllegalArgumentException("Unknown Boundary Type");
            }
        }
        // Face fractions, face indexes and node indexes are copied for every type, so all three
        // must be set on the source. A null one throws NullPointerException when its length is
        // read.
        int size0 = meshBoundary.getFaceFractions().length;
        _faceFraction = new double[size0];
        for (int i = 0; i < size0; i++)
            _faceFraction[i] = meshBoundary.getFaceFractions()[i];
        size0 = meshBoundary.getFaceIndexes().length;
        _faceIndex = new int[size0];
        for (int i = 0; i < size0; i++)
            _faceIndex[i] = meshBoundary.getFaceIndexes()[i];
        size0 = meshBoundary.getNodeIndexes().length;
        _nodeIndex = new int[size0];
        for (int i = 0; i < size0; i++)
            _nodeIndex[i] = meshBoundary.getNodeIndexes()[i];
        _slope = meshBoundary.getSlope();
        _ratioOfSubbasinBaseflow = meshBoundary.getRatioOfSubbasinBaseflow();
    }

    /**
     * @return    the type of boundary conditions
     */
    public MeshBoundaryType getBoundaryType() {
        return _boundaryType;
    }

    /**
     * Sets boundary type of boundary conditions.
     * @param    type of boundary conditions
     */
    public void setBoundaryType(MeshBoundaryType type) {
        _boundaryType = type;
    }

    /**
     * @return    face indexes
     */
    public int[] getFaceIndexes() {
        return _faceIndex;
    }

    public void setFaceIndexes(int[] faces) {
        this._faceIndex = faces;
    }

    /**
     * @return    face fraction
     */
    public double[] getFaceFractions() {
        return _faceFraction;
    }

    /**
     * Widens each float into a new double array, so this setter, unlike the others, holds no
     * reference to the caller's array. A null argument throws NullPointerException.
     */
    public void setFaceFractions(float[] fractions) {
        _faceFraction = new double[fractions.length];
        for (int i = 0; i < fractions.length; i++)
            _faceFraction[i] = fractions[i];
    }

    /**
     * @return    node indexes
     */
    public int[] getNodeIndexes() {
        return _nodeIndex;
    }

    public void setNodeIndexes(int[] nodes) {
        this._nodeIndex = nodes;
    }

    /**
     * @return    the slope
     */
    public double getSlope() {
        return _slope;
    }

    /**
     * Set the slope
     * @param    the slope
     */
    public void setSlope(double slope) {
        this._slope = slope;
    }

    /**
     * @return    flow area name associated with the boundary condition line
     */
    public String getFlowAreaName() {
        return _flowAreaName;
    }

    public void setFlowAreaName(String name) {
        this._flowAreaName = name;
    }
    
    /**
     * @return    boundary condition line name
     */
    public String getBCLineName() {
        return _bcLineName;
    }

    public void setBCLineName(String name) {
        this._bcLineName = name;
    }
    
    /**
     * @return    the rating curve stage values 
     */
    public double[] getRatingCurveStage() {
        return _stage;
    }

    /**
     * @return    the rating curve flow values
     */
    public double[] getRatingCurveFlow() {
        return _flow;
    }

    /**
     * Stores both references as given; nothing here checks that stage and flow have the same
     * length.
     */
    public void setRatingCurve(double[] stage, double[] flow) {
        this._stage = stage;
        this._flow = flow;
    }

    public void setStageGageName(String stageGageName) {
        this._stageGageName = stageGageName;
    }

    public String getStageGageName() {
        return _stageGageName;
    }

    public void setUseInitialStage(Boolean useInitialStage) {
        this._useInitialStage = useInitialStage;
    }

    public Boolean isUseInitialStage() {
        return _useInitialStage;
    }

    public void setFlowGageName(String flowGageName) {
        this._flowGageName = flowGageName;
    }

    public String getFlowGageName() {
        return _flowGageName;
    }

    public void setRatingCurveName(String ratingCurveName) {
        this._ratingCurveName = ratingCurveName;
    }

    public String getRatingCurveName() {
        return _ratingCurveName;
    }

    public double getRatioOfSubbasinBaseflow() {
        return _ratioOfSubbasinBaseflow;
    }

    public void setRatioOfSubbasinBaseflow(double ratioOfSubbasinBaseflow) {
        this._ratioOfSubbasinBaseflow = ratioOfSubbasinBaseflow;
    }
}
