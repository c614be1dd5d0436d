/*
 * Assembles the flat index tables of a rectangular strip mesh by hand, plus two-row elevation
 * tables for its cells and faces and two boundary lines, then hands copies of all of them to the
 * shared native solver. Geometry tables use an offset-and-count layout: each Info row {start,
 * count} points into a flat Values table, so each Values table has to list its entries in the
 * order those offsets assume. The solver calls run in sequence: setup, geometry, bathymetry,
 * boundaries, initialization, boundary value, solving and reading results, then releasing the
 * subbasins.
 */
import hec.surface.MeshBathymetry;
import hec.surface.MeshBoundary;
import hec.surface.MeshBoundaryType;
import hec.surface.MeshGeometry;
import hec.surface.Native2DSolver;

/**
 * Builds a strip of three square cells in code, copies it, loads it into the native solver with a
 * flow boundary on its left face and a rating curve on its right face, routes one hour and prints
 * the outflow of each step and each cell's water surface and volume.
 */
public class SurfaceExample {
    public static void main(String[] args) {
        // Every index formula below is written in terms of cells, so the table sizes follow from
        // it.
        int cells = 3;
        double side = 100.0;
        MeshGeometry geometry = new MeshGeometry();
        geometry.setName("Strip");
        double[][] cellCoordinates = new double[cells][];
        double[] areas = new double[cells];
        int[][] cellNodes = new int[cells][];
        int[][] cellFaceInfo = new int[cells][];
        // Four faces per cell, so the cell-face table has 4 * cells rows of {face, sign}.
        int[][] cellFaceValues = new int[4 * cells][];
        for (int i = 0; i < cells; i++) {
            // Cell centers sit mid-square: cell 1 of a 100-foot strip is at (150, 50).
            cellCoordinates[i] = new double[] { (i + 0.5) * side, 0.5 * side };
            areas[i] = side * side;
            // Nodes 0..cells form the bottom row and cells+1..2*cells+1 the top row; a cell lists
            // bottom-left, bottom-right, top-right, top-left, padded to six with -1, so cell 0 of
            // three is {0, 1, 5, 4, -1, -1}.
            cellNodes[i] = new int[] { i, i + 1, cells + 2 + i, cells + 1 + i, -1, -1 };
            // Cell i's four faces begin at row 4 * i of the values table.
            cellFaceInfo[i] = new int[] { 4 * i, 4 };
            // faces: 0..cells the vertical ones, then the bottom and the top of each cell
            cellFaceValues[4 * i] = new int[] { i, -1 };
            // A sign of 1 marks the right and top faces, where the normals (1, 0) and (0, 1) set
            // below point out of the cell; -1 marks the left and bottom faces, where they point
            // in.
            cellFaceValues[4 * i + 1] = new int[] { i + 1, 1 };
            // Bottom faces are numbered cells+1 through 2*cells and top faces 2*cells+1 through
            // 3*cells, so with three cells, cell 0 has faces 0, 1, 4 and 7.
            cellFaceValues[4 * i + 2] = new int[] { cells + 1 + i, -1 };
            cellFaceValues[4 * i + 3] = new int[] { 2 * cells + 1 + i, 1 };
        }
        // Three cells give 8 nodes and 10 faces: 4 vertical, 3 bottom, 3 top.
        int nodes = 2 * (cells + 1), faces = 3 * cells + 1;
        double[][] nodeCoordinates = new double[nodes][];
        int[][] nodeCellInfo = new int[nodes][];
        // End columns touch one cell and inner columns two, so each row contributes 2 * cells
        // entries and both rows 4 * cells.
        int[] nodeCellValues = new int[4 * cells];
        int[][] faceNodes = new int[faces][];
        double[][] normals = new double[faces][];
        double[] lengths = new double[faces];
        // k is the running offset into nodeCellValues, carried across nodes so each node's {start,
        // count} points at its own run.
        for (int j = 0, k = 0; j < nodes; j++) {
            int column = j % (cells + 1);
            nodeCoordinates[j] = new double[] { column * side, j > cells ? side : 0 };
            // Node column c touches cells c-1 and c, clipped to the strip: column 0 gives only
            // cell 0 and column cells only cell cells-1.
            int first = Math.max(column - 1, 0), last = Math.min(column, cells - 1);
            nodeCellInfo[j] = new int[] { k, last - first + 1 };
            for (int c = first; c <= last; c++)
                nodeCellValues[k++] = c;
        }
        for (int f = 0; f < faces; f++) {
            boolean vertical = f <= cells;
            // For a horizontal face, (f - cells - 1) % cells gives its cell column and top picks
            // the row offset; face 7 of three cells gives column 0, top 4 and nodes {4, 5}.
            int i = vertical ? f : (f - cells - 1) % cells, top = f > 2 * cells ? cells + 1 : 0;
            // Vertical face f runs from bottom node f up to top node cells + 1 + f.
            faceNodes[f] = vertical ? new int[] { f, cells + 1 + f } : new int[] { top + i, top + i + 1 };
            normals[f] = vertical ? new double[] { 1, 0 } : new double[] { 0, 1 };
            lengths[f] = side;
        }
        int[][] nodeFaceInfo = new int[nodes][];
        // Each face has two end nodes, so it appears twice in the node-face table.
        int[][] nodeFaceValues = new int[2 * faces][];
        for (int j = 0, k = 0; j < nodes; j++) {
            nodeFaceInfo[j] = new int[] { k, 0 };
            // Scans every face for each node; the shared k keeps each node's entries contiguous.
            for (int f = 0; f < faces; f++)
                if (faceNodes[f][0] == j || faceNodes[f][1] == j) {
                    // Sign 1 when the node is the face's first end, -1 when it is the second; node
                    // 0 gets {0, 1} for face 0 and {4, 1} for face 4.
                    nodeFaceValues[k++] = new int[] { f, faceNodes[f][0] == j ? 1 : -1 };
                    nodeFaceInfo[j][1]++;
                }
        }
        geometry.setCellCoordinates(cellCoordinates);
        geometry.setCellAreas(areas);
        geometry.setNumberInternalCells(cells);
        geometry.setMaxNumberNodesPerCell(4);
        geometry.setCellFaceOrientationInfo(cellFaceInfo);
        geometry.setCellFaceOrientationValues(cellFaceValues);
        geometry.setCellNodeIndices(cellNodes);
        geometry.setNodeCellInfo(nodeCellInfo);
        geometry.setNodeCellValues(nodeCellValues);
        geometry.setNodeCoordinates(nodeCoordinates);
        geometry.setNodeFaceOrientationInfo(nodeFaceInfo);
        geometry.setNodeFaceOrientationValues(nodeFaceValues);
        geometry.setFaceNodeIndices(faceNodes);
        geometry.setFaceNormalVector(normals);
        geometry.setFaceVectorLength(lengths);

        // each cell's bottom half a foot below the last; volume grows with the cell's area
        MeshBathymetry bathymetry = new MeshBathymetry();
        bathymetry.setName("Strip");
        int[][] cellInfo = new int[cells][];
        double[][] cellValues = new double[2 * cells][];
        for (int i = 0; i < cells; i++) {
            // Bottoms run 100, 99.5, 99, so the last cell sits level with the faces' lowest
            // elevation of 99.
            double bottom = 100.0 - 0.5 * i;
            cellInfo[i] = new int[] { 2 * i, 2 };
            cellValues[2 * i] = new double[] { bottom, 0 };
            // Volume is linear in depth: a surface 3 feet over the bottom of a 100-foot cell gives
            // 3 * 10000 = 30000 cubic feet.
            cellValues[2 * i + 1] = new double[] { bottom + 10, 10 * areas[i] };
        }
        int[][] faceInfo = new int[faces][];
        double[][] faceValues = new double[2 * faces][];
        for (int f = 0; f < faces; f++) {
            // Each face points at its own two rows starting at row 2 * f, though all faces carry
            // the same values.
            faceInfo[f] = new int[] { 2 * f, 2 };
            // Rows go from elevation 99 with second column 0 to 109 with second column 10 * side;
            // the third column grows from side to side + 20, and the fourth stays 0.05.
            faceValues[2 * f] = new double[] { 99.0, 0, side, 0.05 };
            faceValues[2 * f + 1] = new double[] { 109.0, 10 * side, side + 20, 0.05 };
        }
        bathymetry.setCellVolumeElevationInfo(cellInfo);
        bathymetry.setCellVolumeElevationValues(cellValues);
        bathymetry.setFaceAreaElevationInfo(faceInfo);
        bathymetry.setFaceAreaElevationValues(faceValues);

        MeshBoundary inflow = new MeshBoundary();
        inflow.setBoundaryType(MeshBoundaryType.FLOW);
        inflow.setBCLineName("Inflow");
        inflow.setFlowGageName("Upstream gage");
        // Face 0 is the left vertical face, whose end nodes 0 and cells + 1 are the node indexes
        // set below.
        inflow.setFaceIndexes(new int[] { 0 });
        inflow.setFaceFractions(new float[] { 1f });
        inflow.setNodeIndexes(new int[] { 0, cells + 1 });
        MeshBoundary outlet = new MeshBoundary();
        outlet.setBoundaryType(MeshBoundaryType.RATING_CURVE);
        outlet.setBCLineName("Outlet");
        // Stages and flows pair by index: stage 102 goes with flow 40.
        outlet.setRatingCurve(new double[] { 99, 100, 102, 104 }, new double[] { 0, 5, 40, 120 });
        // Face cells is the right vertical face, with end nodes cells and 2 * cells + 1.
        outlet.setFaceIndexes(new int[] { cells });
        outlet.setFaceFractions(new float[] { 1f });
        outlet.setNodeIndexes(new int[] { cells, 2 * cells + 1 });

        // From here on only the copies are used; the originals are not touched again.
        MeshGeometry geometryCopy = new MeshGeometry(geometry);
        MeshBathymetry bathymetryCopy = new MeshBathymetry(bathymetry);
        MeshBoundary inflowCopy = new MeshBoundary(inflow);
        MeshBoundary outletCopy = new MeshBoundary(outlet);

        Native2DSolver solver = Native2DSolver.getInstance();
        String name = geometryCopy.getName();
        // The geometry's unit system was never set here, so this passes whatever default
        // MeshGeometry holds.
        solver.setUnitSystem(geometryCopy.getOriginalUnitSystem());
        // One subbasin, named after the geometry; that name keys every later call.
        solver.setupBasinFlow(1, new String[] { name });
        solver.initializeSubbasinGeometry(name, geometryCopy);
        solver.initializeSubbasinBathymetry(name, bathymetryCopy);
        solver.setBoundaryFlow(name, inflowCopy.getBCLineName(), inflowCopy, 0, 0);
        // The point count is the stage array's length, four here, matching both curve arrays.
        solver.setBoundaryRatingCurve(name, outletCopy.getBCLineName(), outletCopy,
                outletCopy.getRatingCurveStage().length, outletCopy.getRatingCurveStage(),
                outletCopy.getRatingCurveFlow());
        solver.initializeSubbasinFlow(name);
        solver.initializeSubbasinFlowState(name);
        solver.setBoundaryValueFlow(name, inflowCopy.getBCLineName(), 30.0);

        int steps = 6;
        double[] outflow = new double[steps];
        // Steps over 0 to 3600 come to 600 each; outflow is sized to receive one value per step.
        solver.subbasinSolvePeriodFlow(name, 0, 3600, outflow, steps);
        for (int k = 0; k < steps; k++)
            System.out.printf("step %d: outflow %.3f cfs%n", k + 1, outflow[k]);
        double[] surface = new double[cells];
        double[] volume = new double[cells];
        // Both reads fill caller-sized arrays with one entry per cell after the last step.
        solver.getSubbasinCellWaterSurface(name, surface, cells);
        solver.getSubbasinCellVolume(name, volume, cells);
        for (int i = 0; i < cells; i++)
            System.out.printf("cell %d: water surface %.3f ft, volume %.1f cu ft%n", i, surface[i], volume[i]);
        // Frees the subbasin set up on the shared instance.
        solver.releaseSubbasins();
    }
}
