package unnamed;

// Told when a tracked constraint becomes met or unmet.
public interface ConstraintStateListener {
    void onConstraintChanged(boolean met);
}
