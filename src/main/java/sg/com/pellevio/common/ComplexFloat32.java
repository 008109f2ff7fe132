package sg.com.pellevio.common;

public class ComplexFloat32 {
	public float I;
	public float J;
	
	public ComplexFloat32(float i,float j) {
		I = i;
		J = j;
	}
	
	/**
	 * Squared magnitude, not its root: for 3+4i this gives 25, while abs gives 5.
	 */
	public float norm() {
		return (I*I+J*J);
	}
	
	public float abs() {
		return ((float)Math.sqrt(norm()));
	}
	
	public ComplexFloat32 div(float a) {
	    return(new ComplexFloat32(I/a, J/a));
	}
	
	public ComplexFloat32 mlt(float a) {
	    return(new ComplexFloat32(I*a,J*a));
	}
	
	public ComplexFloat32 mlt(ComplexFloat32 a) {
	    return(new ComplexFloat32(I*a.I-J*a.J,I*a.J+J*a.I));
	}
	
	public ComplexFloat32 add(ComplexFloat32 a) {
	    return(new ComplexFloat32(I+a.I, J+a.J));
	}
	
	public ComplexFloat32 sub(ComplexFloat32 a) {
	    return(new ComplexFloat32(I-a.I,J-a.J));
	}
	
	public ComplexFloat32 conj() {
	    return(new ComplexFloat32(I,-J));
	}
}
