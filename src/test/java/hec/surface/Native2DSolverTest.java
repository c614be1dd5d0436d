/*
 * Runs the native solver on the two-cell mesh and checks that volume balances: what comes in
 * equals what is stored plus what leaves, first for water, then for sediment. Both tests load the
 * mesh through load, solve ten steps over 0 to 1000, read cell results and compare them with sums
 * of the per-step outputs. The solver is one shared instance, so each test's subbasins are
 * released afterwards.
 */
package hec.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Native2DSolverTest {
    private final Native2DSolver solver = Native2DSolver.getInstance();

    private static MeshBoundary boundary(MeshBoundaryType type, int face) {
        MeshBoundary b = new MeshBoundary();
        b.setBoundaryType(type);
        // One face carrying the whole boundary through a fraction of 1.
        b.setFaceIndexes(new int[] { face });
        b.setFaceFractions(new float[] { 1f });
        return b;
    }

    /**
     * Loads the two-cell mesh, both cells 100 square feet (bottoms at 10 and 11), with an inflow of 2 on face 0
     * and a rating curve (0 at stage 10 to 10 at stage 20) on face 2.
     */
    private void load(String name) {
        // Setup, geometry, bathymetry, boundaries, initialization, then the inflow value.
        solver.setUnitSystem(0);
        solver.setupBasinFlow(1, new String[] { name });
        solver.initializeSubbasinGeometry(name, MeshModelTest.twoCells());
        solver.initializeSubbasinBathymetry(name, MeshModelTest.bathymetry());
        solver.setBoundaryFlow(name, "In", boundary(MeshBoundaryType.FLOW, 0), 0, 0);
        solver.setBoundaryRatingCurve(name, "Out", boundary(MeshBoundaryType.RATING_CURVE, 2), 2,
                new double[] { 10, 20 }, new double[] { 0, 10 });
        solver.initializeSubbasinFlow(name);
        solver.initializeSubbasinFlowState(name);
        solver.setBoundaryValueFlow(name, "In", 2.0);
    }

    @AfterEach
    void release() {
        solver.releaseSubbasins();
    }

    @Test
    void flowFillsThePoolWithTheInflowLessTheOutflow() {
        load("Flow");
        // Ten steps over 1000 make each step 100 long, which is why per-step outflows are
        // multiplied by 100 below.
        double[] out = new double[10];
        solver.subbasinSolvePeriodFlow("Flow", 0, 1000, out, 10);
        double[] volume = new double[2], surface = new double[2], outlet = new double[1], inlet = new double[1];
        solver.getSubbasinCellVolume("Flow", volume, 2);
        solver.getSubbasinCellWaterSurface("Flow", surface, 2);
        solver.getBoundaryOutflow("Flow", "Out", outlet);
        solver.getBoundaryOutflow("Flow", "In", inlet);

        double gone = Arrays.stream(out).sum() * 100;
        assertTrue(gone > 0, "no outflow");
        // Inflow 2 over 1000 brings in 2000; what was not carried out must sit in the two cells.
        assertEquals(2.0 * 1000 - gone, volume[0] + volume[1], 1e-6);
        // The cell tables give 100 per foot of depth over bottoms 10 and 11, so a surface of 12 in
        // cell 0 would hold 200.
        assertEquals(100 * (surface[0] - 10), volume[0], 1e-6);
        assertEquals(100 * (surface[1] - 11), volume[1], 1e-6);
        // The outlet boundary reports the last step's outflow; the inflow boundary reports the
        // inflow of 2 with a negative sign.
        assertEquals(out[9], outlet[0], 1e-12);
        assertEquals(-2.0, inlet[0], 1e-12);
    }

    @Test
    void sedimentSuspendedDepositedAndGoneAddUpToTheLoad() {
        load("Sediment");
        // Sediment setup comes after the flow load and names the same subbasin.
        solver.setupBasinSediment(1, new String[] { "Sediment" });
        solver.setSedimentProperties(new double[] { 1e-4, 1e-3 }, 2, 2.65, 0.7, 0.4, 30);
        // Four fractions given as two rows of two, each row summing to 1.
        solver.setGrainSizeFractions("Sediment", new double[] { 0.4, 0.6, 0.4, 0.6 }, 2, 2);
        solver.checkSedimentSetup("Sediment");
        solver.initializeSubbasinSediment("Sediment");
        solver.setBoundaryValueLoad("Sediment", "In", 0.01);
        double[] flow = new double[10], load = new double[10], total = new double[10];
        solver.subbasinSolvePeriodSediment("Sediment", 0, 1000, flow, load, total, 10);
        double[] volume = new double[2], concentration = new double[2], bed = new double[2];
        solver.getSubbasinCellVolume("Sediment", volume, 2);
        solver.getSubbasinCellTotalConcentration("Sediment", concentration, 2);
        solver.getSubbasinCellTotalBedChange("Sediment", bed, 2);

        double suspended = concentration[0] * volume[0] + concentration[1] * volume[1];
        // Bed change becomes a volume-based amount through the 2.65 and (1 - 0.4) passed to
        // setSedimentProperties and the cell area of 100.
        double deposited = (bed[0] + bed[1]) * 2.65 * (1 - 0.4) * 100;
        double gone = Arrays.stream(load).sum() * 100;
        assertTrue(suspended > 0 && deposited > 0 && gone > 0, suspended + " " + deposited + " " + gone);
        // A load of 0.01 over 1000 brings in 10, which must split into suspended, deposited and
        // carried out.
        assertEquals(0.01 * 1000, suspended + deposited + gone, 1e-9);
    }
}
