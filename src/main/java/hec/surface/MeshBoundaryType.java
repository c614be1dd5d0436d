package hec.surface;

/**
 * Boundary condition types for a surface mesh.
 */
public enum MeshBoundaryType {
    /** flow hydrograph */
    FLOW,
    /** normal depth*/
    NORMAL_DEPTH,
    /** rating curve */
    RATING_CURVE,
    /** stage hydrograph */
    STAGE,
    /** no boundary */
    NONE,
    /** unknown boundary*/
    UNDEFINED
}
