package hec.surface;

/**
 * Proxy for the native 2D overland flow library.
 */
@SuppressWarnings("javadoc")
public class Native2DSolver {
    /**
     * Lazily created with no synchronization, so two threads calling getInstance together may each
     * build an instance.
     */
    private static Native2DSolver _solver;

    private Native2DSolver() {
        // implemented as Singleton
    }

    static {
        try {
            System.loadLibrary("surface-jni");
        } catch (Exception ex) {
            // Both branches log the failure and then rethrow, so a missing library stops class use
            // instead of leaving native methods unbound.
            System.out.println(ex.getMessage());
            throw ex;
        } catch (Error err) {
            err.printStackTrace();
            throw err;
        }

        System.out.println("library loaded: surface-jni");
    }

    public static Native2DSolver getInstance() {
        if (_solver == null)
            _solver = new Native2DSolver();
        return _solver;
    }

    public native void releaseSubbasins();

    public native void setFortranLogFile(String fileName);

    public native void setupBasinFlow(int count, String[] names);

    public native void setupBasinSediment(int count, String[] subbasinNames);

    public native void initializeSubbasinGeometry(String subbasinName, MeshGeometry geometry);

    public native void initializeSubbasinBathymetry(String subbasinName, MeshBathymetry bathymetry);

    public native void setBoundaryNormalDepth(String subbasinName, String areaName, MeshBoundary boundary, double slope);

    /**
     * count is passed apart from the arrays, so it must not exceed either array's length.
     */
    public native void setBoundaryRatingCurve(String subbasinName, String areaName, MeshBoundary boundary, int count,
            double[] stage, double[] flow);

    /**
     * The two trailing doubles are named unused by the signature; callers still have to pass
     * values for them.
     */
    public native void setBoundaryFlow(String subbasinName, String areaName, MeshBoundary boundary, double unused0,
            double unused1);

    public native void setBoundaryStage(String subbasinName, String areaName, MeshBoundary boundary, double unused0,
            double unused1);

    public native void setSubbasinNumberThreads(String subbasinName, int numberThreads);

    /**
     * 2D implicit factor. 0 < f <= 1.0    Crank-Nicolson (CN)
     *                     1 < f           Fully Implicit (FI)
     */
    public native void setSubbasinImplicitFactor(String subbasinName, double weightingFactor);

    public native void initializeSubbasinFlow(String subbasinName);

    /**
     * Iteration and thread counts are passed as doubles here, though setSubbasinNumberThreads
     * takes an int.
     */
    public native void setSubbasinControlParameters(String subbasinName, double maximumCorrection,
            double numberIterations, double numberThreads, double cflTime, int maxStageViscosity);

    public native void setBoundaryValueFlow(String subbasinName, String boundaryName, double value);

    public native void setBoundaryValueStage(String subbasinName, String boundaryName, double value);

    public native void initializeSubbasinFlowState(String subbasinName);

    public native void setBoundaryValueLoad(String subbasinName, String boundaryName, double value);

    public native void initializeSubbasinSediment(String subbasinName);

    public native void setFallVelocityMethod(String subbasinName, String method);

    public native void setTransportPotentialMethod(String subbasinName, String method);

    public native void setCohesiveTransportMethod(String subbasinName, String method, double[] a, double[] b, double[] c,
            double[] dref, int count);

    public native void setSedimentProperties(double[] grainSizes, int count, double specificGravity,
            double shapeFactor, double porosity, double angleOfRepose);

    public native void setRhemParameters(String subbasinName, double[] doubleValues, double[] doubleValues2, int count,
            double cr, double dr);

    /**
     * Set The Subbasin Critical Shear Factor (MF -- Used in the Sediment Transport Potential Calculation)
     */
    public native void setSubbasinMobilityFactor(String subbasinName, double factor);

    public native void setGrainSizeFractions(String subbasinName, double[] fractions, int rows, int columns);

    public native void checkSedimentSetup(String subbasinName);

    public native void initializeWarmUp(String subbasinName, double startTime, double endTime);

    /**
     * The caller sizes outputInterval, and maxSize tells the native side how long it is.
     */
    public native void subbasinSolvePeriodFlow(String subbasinName, double startTime, double endTime,
            double[] outputInterval, int maxSize);

    public native void subbasinSolvePeriodSediment(String subbasinName, double startTime, double endTime,
            double[] outputInterval, double[] values2, double[] values3, int maxSize);

    /**
     * get the outflow on the face
     * 
     * @param outflow - the values
     */
    public native void getBoundaryOutflow(String subbasinName, String solverAreaName, double[] outflow);

    /**
     * @param stage - the values
     */
    public native void getBoundaryStage(String subbasinName, String solverAreaName, double[] stage);

    public native void getBoundaryLoad(String subbasinName, String solverAreaName, double[] load, int grainId);

    public native void getBoundaryTotalLoad(String subbasinName, String solverAreaName, double[] baloadCumulative);

    /**
     * Kept as an alias that forwards to getSubbasinCellWetArea; the other deprecated getters
     * forward the same way.
     */
    @Deprecated
    public void getWetCellArea(String subbasinName, double[] values, int max) {
        getSubbasinCellWetArea(subbasinName, values, max);
    }

    /**
     * The values array is filled in place; max gives its length.
     */
    public native void getSubbasinCellWetArea(String subbasinName, double[] values, int max);

    @Deprecated
    public void getCellVolume(String subbasinName, double[] values, int max) {
        getSubbasinCellVolume(subbasinName, values, max);
    }

    public native void getSubbasinCellVolume(String subbasinName, double[] values, int max);

    @Deprecated
    public void getCellWaterSurface(String subbasinName, double[] values, int max) {
        getSubbasinCellWaterSurface(subbasinName, values, max);
    }

    public native void getSubbasinCellWaterSurface(String subbasinName, double[] values, int max);

    @Deprecated
    public void getFaceVelocity(String subbasinName, double[] values, int max) {
        getSubbasinFaceVelocity(subbasinName, values, max);
    }

    public native void getSubbasinFaceVelocity(String subbasinName, double[] values, int max);

    /**
     * get the concentration for a specific grain 
     */
    public native void getSubbasinCellConcentration(String subbasinName, double[] values, int max, int grainId);

    /**
     * get the sum of all the grain concentrations
     */
    public native void getSubbasinCellTotalConcentration(String subbasinName, double[] values,
            int max);

    @Deprecated
    public void getCellVelocity(String subbasinName, double[] values, int max) {
        getSubbasinCellVelocity(subbasinName, values, max);
    }

    public native void getSubbasinCellVelocity(String subbasinName, double[] values, int max);

    /**
     * get the bed change for a specific grain 
     * @param subbasinName
     * @param values - the values
     * @param max - the size of the array
     */
    public native void getSubbasinCellBedChange(String subbasinName, double[] values, int max, int grainId);

    /**
     * get the sum of all the grain bed changes
     */
    public native void getSubbasinCellTotalBedChange(String subbasinName, double[] values, int max);

    /** Set The Unit System (US or SI) Used in the Fortran DLL
     * @param unitsSystem Unit System Flag Where -- 0 = British -- 1 = SI
     **/
    public native void setUnitSystem(int unitsSystem);

    /**
     * get boundary concentration for a given grain 
     */
    public native void getBoundaryConcentration(String subbasinName, String solverAreaName, double[] concentrations, int grain);
    
    /**
     * get Total boundary concentration
     */
    public native void getBoundaryTotalConcentration(String subbasinName, String solverAreaName, double[] concentrations);

    /**
     * get the fraction of each grain that is in motion due to the boundary stress 
     * @param subbasinName
     * @param activeFraction - the values
     * @param max - the size of the array
     */
    public native void getSubbasinCellActiveFraction(String subbasinName, double[] activeFraction, int max,
            int grainId);
}
