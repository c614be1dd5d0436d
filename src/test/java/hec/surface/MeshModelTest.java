/*
 * Checks that the mesh model classes copy and serialize without losing or sharing data. Each copy
 * test builds a source, copies it, overwrites every number in the source's arrays with -7, then
 * compares the copy with a freshly built source, so any array the copy shares with its source
 * makes the comparison fail. The boundary test checks that copying keeps the fields common to all
 * types and empties the gage, initial-stage and rating-curve fields that do not belong to the
 * boundary's type. The two builders are also reused by the solver tests.
 */
package hec.surface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.lang.reflect.Array;
import org.junit.jupiter.api.Test;

class MeshModelTest {
    /** Two square cells side by side, with every table of the geometry set. */
    static MeshGeometry twoCells() {
        MeshGeometry g = new MeshGeometry();
        g.setName("Upper");
        g.setOriginalUnitSystem(1);
        // Cells are 10 × 10 squares with centers (5, 5) and (15, 5), area 100.
        g.setCellCoordinates(new double[][] { { 5, 5 }, { 15, 5 } });
        g.setCellAreas(new double[] { 100, 100 });
        g.setNumberInternalCells(2);
        g.setMaxNumberNodesPerCell(4);
        g.setCellFaceOrientationInfo(new int[][] { { 0, 4 }, { 4, 4 } });
        // Vertical faces are 0–2, bottom faces 3–4 and top faces 5–6: cell 0 has faces 0, 1, 3, 5
        // and cell 1 faces 1, 2, 4, 6, with 1 where the normal points out.
        g.setCellFaceOrientationValues(new int[][] { { 0, -1 }, { 1, 1 }, { 3, -1 }, { 5, 1 }, { 1, -1 }, { 2, 1 },
                { 4, -1 }, { 6, 1 } });
        g.setCellNodeIndices(new int[][] { { 0, 1, 4, 3, -1, -1 }, { 1, 2, 5, 4, -1, -1 } });
        // Rows are {start, count} into nodeCellValues: node 1 reads entries 1 and 2, cells 0 and
        // 1, since it lies on the shared edge.
        g.setNodeCellInfo(new int[][] { { 0, 1 }, { 1, 2 }, { 3, 1 }, { 4, 1 }, { 5, 2 }, { 7, 1 } });
        g.setNodeCellValues(new int[] { 0, 0, 1, 1, 0, 0, 1, 1 });
        g.setNodeCoordinates(new double[][] { { 0, 0 }, { 10, 0 }, { 20, 0 }, { 0, 10 }, { 10, 10 }, { 20, 10 } });
        // Each of the seven faces appears twice across these 14 entries, with 1 when the node is
        // the face's first end; node 0 gets faces 0 and 3, both as first end.
        g.setNodeFaceOrientationInfo(new int[][] { { 0, 2 }, { 2, 3 }, { 5, 2 }, { 7, 2 }, { 9, 3 }, { 12, 2 } });
        g.setNodeFaceOrientationValues(new int[][] { { 0, 1 }, { 3, 1 }, { 1, 1 }, { 3, -1 }, { 4, 1 }, { 2, 1 },
                { 4, -1 }, { 0, -1 }, { 5, 1 }, { 1, -1 }, { 5, -1 }, { 6, 1 }, { 2, -1 }, { 6, -1 } });
        g.setFaceNodeIndices(new int[][] { { 0, 3 }, { 1, 4 }, { 2, 5 }, { 0, 1 }, { 1, 2 }, { 3, 4 }, { 4, 5 } });
        g.setFaceNormalVector(new double[][] { { 1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } });
        g.setFaceVectorLength(new double[] { 10, 10, 10, 10, 10, 10, 10 });
        return g;
    }

    static MeshBathymetry bathymetry() {
        // Both cells hold 1000 over 10 feet, so volume is 100 per foot of depth; cell 1 sits one
        // foot higher.
        MeshBathymetry b = new MeshBathymetry();
        b.setName("Upper");
        b.setOriginalUnitSystem(1);
        b.setCellVolumeElevationInfo(new int[][] { { 0, 2 }, { 2, 2 } });
        b.setCellVolumeElevationValues(new double[][] { { 10, 0 }, { 20, 1000 }, { 11, 0 }, { 21, 1000 } });
        // Faces share rows: faces 0, 3 and 5 read rows 0–1 (bottom 10, last column 0.03), faces 1,
        // 2, 4 and 6 read rows 2–3 (bottom 11, last column 0.04).
        b.setFaceAreaElevationInfo(new int[][] { { 0, 2 }, { 2, 2 }, { 2, 2 }, { 0, 2 }, { 2, 2 }, { 0, 2 }, { 2, 2 } });
        b.setFaceAreaElevationValues(new double[][] { { 10, 0, 10, 0.03 }, { 20, 100, 30, 0.03 },
                { 11, 0, 10, 0.04 }, { 21, 100, 30, 0.04 } });
        return b;
    }

    static Object[] tables(MeshGeometry g) {
        // Lists every array a geometry exposes in one fixed order, so two geometries compare with
        // a single assertArrayEquals, which descends into nested arrays.
        return new Object[] { g.getCellCoordinates(), g.getCellAreas(), g.getCellFaceOrientationInfo(),
                g.getCellFaceOrientationValues(), g.getCellNodeIndices(), g.getNodeCellInfo(), g.getNodeCellValues(),
                g.getNodeCoordinates(), g.getNodeFaceOrientationInfo(), g.getNodeFaceOrientationValues(),
                g.getFaceNodeIndices(), g.getFaceNormalVector(), g.getFaceVectorLength(), g.getCellTravelLength() };
    }

    static Object[] tables(MeshBathymetry b) {
        return new Object[] { b.getCellVolumeElevationInfo(), b.getCellVolumeElevationValues(),
                b.getFaceAreaElevationInfo(), b.getFaceAreaElevationValues() };
    }

    /** Overwrites every number of a (nested) array. */
    static void scramble(Object array) {
        // Null entries are skipped; primitive leaves take -7 through Array.setInt, which widens
        // into double and float arrays, so one routine covers every table type.
        for (int i = 0; array != null && i < Array.getLength(array); i++)
            if (array instanceof Object[])
                scramble(Array.get(array, i));
            else
                Array.setInt(array, i, -7);
    }

    @Test
    void geometryCopyIsDeep() {
        MeshGeometry source = twoCells();
        // Travel length is not set by twoCells, so it goes on both the source and the expected
        // geometry.
        source.setCellTravelLength(new double[] { 3, 4 });
        MeshGeometry copy = new MeshGeometry(source);
        // Scrambling comes after copying, so the comparison below fails if the copy kept any of
        // the source's arrays.
        scramble(tables(source));
        MeshGeometry expected = twoCells();
        expected.setCellTravelLength(new double[] { 3, 4 });
        assertArrayEquals(tables(expected), tables(copy));
        assertEquals("Upper", copy.getName());
        assertEquals(1, copy.getOriginalUnitSystem());
        assertEquals(2, copy.getNumberInternalCells());
        assertEquals(4, copy.getMaxNumberNodesPerCell());
        // Face count is never set, yet the copy reports seven, the number of rows in the face
        // tables.
        assertEquals(7, copy.getNumberFaces());

        // An unset travel length stays null in the copy.
        assertNull(new MeshGeometry(twoCells()).getCellTravelLength());

        // Cell node rows narrower and wider than six are copied whole.
        for (int[][] nodes : new int[][][] { { { 0, 1, 4 }, { 1, 5, 4 } },
                { { 0, 1, 4, 3, -1, -1, -1, -1 }, { 1, 2, 5, 4, -1, -1, -1, -1 } } }) {
            source = twoCells();
            // The per-cell node limit matches the row width, 3 in one case and 8 in the other.
            source.setMaxNumberNodesPerCell(nodes[0].length);
            source.setCellNodeIndices(nodes);
            assertArrayEquals(nodes, new MeshGeometry(source).getCellNodeIndices());
        }
    }

    @Test
    void geometryJsonLeavesOutTheFaceCountAndReadsBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(twoCells());
        // The face count must not appear as a property, yet the read geometry below still reports
        // seven faces.
        assertFalse(mapper.readTree(json).has("numberFaces"), json);
        MeshGeometry read = mapper.readValue(json, MeshGeometry.class);
        assertArrayEquals(tables(twoCells()), tables(read));
        assertEquals(7, read.getNumberFaces());
    }

    @Test
    void bathymetryCopyIsDeep() {
        MeshBathymetry source = bathymetry();
        MeshBathymetry copy = new MeshBathymetry(source);
        // The copy must keep its own cell and face tables after the source's are overwritten.
        scramble(tables(source));
        assertArrayEquals(tables(bathymetry()), tables(copy));
        assertEquals("Upper", copy.getName());
        assertEquals(1, copy.getOriginalUnitSystem());
    }

    static MeshBoundary boundary(MeshBoundaryType type) {
        // Sets every field whatever the type, so the copy test can see which ones each type drops.
        MeshBoundary b = new MeshBoundary();
        b.setBoundaryType(type);
        b.setFlowAreaName("Upper");
        b.setBCLineName("Line");
        b.setFaceFractions(new float[] { 0.25f, 0.75f });
        b.setFaceIndexes(new int[] { 4, 7 });
        b.setNodeIndexes(new int[] { 1, 2, 3 });
        b.setSlope(0.002);
        b.setRatioOfSubbasinBaseflow(0.4);
        b.setFlowGageName("flow gage");
        b.setStageGageName("stage gage");
        // false here, so a copy reporting true shows the flag was reset rather than copied.
        b.setUseInitialStage(false);
        b.setRatingCurveName("curve");
        b.setRatingCurve(new double[] { 1, 2 }, new double[] { 0, 5 });
        return b;
    }

    @Test
    void boundaryCopyKeepsTheFieldsOfItsOwnType() {
        for (MeshBoundaryType type : new MeshBoundaryType[] { MeshBoundaryType.FLOW, MeshBoundaryType.STAGE,
                MeshBoundaryType.NORMAL_DEPTH, MeshBoundaryType.RATING_CURVE, MeshBoundaryType.NONE }) {
            MeshBoundary source = boundary(type);
            MeshBoundary copy = new MeshBoundary(source);
            // Overwrites the source's arrays after copying; the copy's values must still read as
            // set.
            scramble(new Object[] { source.getFaceFractions(), source.getFaceIndexes(), source.getNodeIndexes(),
                    source.getRatingCurveStage(), source.getRatingCurveFlow() });
            assertEquals(type, copy.getBoundaryType());
            assertEquals("Upper", copy.getFlowAreaName());
            assertEquals("Line", copy.getBCLineName());
            // The float fractions read back as doubles; 0.25 and 0.75 are exact in float, so the
            // exact comparison holds.
            assertArrayEquals(new double[] { 0.25, 0.75 }, copy.getFaceFractions());
            assertArrayEquals(new int[] { 4, 7 }, copy.getFaceIndexes());
            assertArrayEquals(new int[] { 1, 2, 3 }, copy.getNodeIndexes());
            assertEquals(0.002, copy.getSlope());
            assertEquals(0.4, copy.getRatioOfSubbasinBaseflow());
            // Only a FLOW copy keeps the flow gage name and only a STAGE copy the stage gage name;
            // the others read empty.
            assertEquals(type == MeshBoundaryType.FLOW ? "flow gage" : "", copy.getFlowGageName(), type.name());
            assertEquals(type == MeshBoundaryType.STAGE ? "stage gage" : "", copy.getStageGageName(), type.name());
            // Every type except STAGE reports true here, although the source set false.
            assertEquals(type != MeshBoundaryType.STAGE, copy.isUseInitialStage(), type.name());
            boolean curve = type == MeshBoundaryType.RATING_CURVE;
            assertEquals(curve ? "curve" : "", copy.getRatingCurveName(), type.name());
            // The curve arrays survive only for RATING_CURVE; other types read null.
            assertArrayEquals(curve ? new double[] { 1, 2 } : null, copy.getRatingCurveStage(), type.name());
            assertArrayEquals(curve ? new double[] { 0, 5 } : null, copy.getRatingCurveFlow(), type.name());
        }
        // UNDEFINED is refused by the copy constructor with exactly this message.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new MeshBoundary(boundary(MeshBoundaryType.UNDEFINED)));
        assertEquals("Unknown Boundary Type", refused.getMessage());
    }
}
