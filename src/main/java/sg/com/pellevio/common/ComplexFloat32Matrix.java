/*
 * Computes the singular value decomposition A = U·S·V^H of a complex matrix in place, and logs a
 * sample decomposition with its reconstruction. svd first reduces a to a real bidiagonal form with
 * alternating column and row Householder reflections, keeping each reflector vector inside a. It
 * then diagonalises that form with shifted implicit QR sweeps, sorts the singular values in
 * descending order, and applies the stored reflectors to U and V. The caller owns every array, and
 * a is overwritten.
 */
package sg.com.pellevio.common;

import java.util.Arrays;
import java.util.logging.Logger;

public class ComplexFloat32Matrix {
	private static Logger logger = Logger.getLogger("sg.com.pellevio.common.ComplexFloat32Matrix");

	/**
	 * Length of the scratch arrays b, c and t in svd, so n may be at most this.
	 */
	private static final int MAX_A = 10;

	public ComplexFloat32 [][] matrix;
	
	public ComplexFloat32Matrix(int m,int n) {
		matrix = new ComplexFloat32[m][n];
		for (ComplexFloat32[] row : matrix)
			Arrays.fill(row, new ComplexFloat32(0.0f, 0.0f));
	}
	
	/**
	 * a has m rows and n+p columns; the p extra columns receive the same left reflections and
	 * rotations as A. On return s holds n singular values in descending order, u (m rows) holds nu
	 * columns and v (n rows) holds nv columns; nu or nv of zero skips that matrix.
	 */
	public static void svd(ComplexFloat32 [][] a, int m,int n,int p,int nu, int nv,float [] s,ComplexFloat32 [][] u,ComplexFloat32 [][] v) {		
		float [] b = new float [MAX_A];
		float [] c = new float[MAX_A];
		float[] t = new float[MAX_A];

		float macheps,tol,cs,sn,eps;
		
		// eps is later derived from macheps. A squared column or row norm at or below tol leaves
		// b[k] or c[k1] at zero, and that reflector is skipped both here and when building U and
		// V.
		macheps = 0.00000015f; // type float
		tol = 1.5e-31f; // type float
		int np = n + p;

		  int nM1 = n - 1;
		  int L = 0;
		  // No row step writes c[0], so the first diagonal value has no superdiagonal partner.
		  c[0] = 0.0f;
		  int k = 0;
	
		  // Runs k = 0..n-1, doing a column step and, except on the last column, a row step; on
		  // the last column the else branch does all remaining work and exits.
		  while (true) {
		    int k1 = k + 1;
			
		    // Householder transformation on column k
		    float z = 0.0f;
		    for (int i = k; i < m; i++)
		      z = z + a[i][k].norm();

		    b[k] = 0.0f;
		    if (z > tol) {
		      z = (float) Math.sqrt(z);
		      b[k] = z;
		      float w2 = a[k][k].abs();
		      ComplexFloat32 q = new ComplexFloat32(1.0f,0.0f);
		      if (!(w2==0.0f)) {
		        q = a[k][k].div(w2);
		      }
		      // Example with real entries 3 and 4: z = 5, w2 = 3, q = 1, so a[k][k] becomes 8. The
		      // vector (8,4) then has squared length 80 = 2·z·(z+w2), hence the division by
		      // z·(z+w2) below. The vector stays in column k for the U back-transform.
		      a[k][k] = q.mlt(z + w2);
			
		      if (k != np - 1) {
		          for (int j = k1 ; j < np; j++) {
		            q = new ComplexFloat32(0.0f,0.0f);
		            for (int i = k; i < m; i++) {
		              q = q.add( a[i][k].conj().mlt(a[i][j]));
		            }
		            q = q.div(z * (z + w2));
		            for (int i2 = k; i2 < m; i2++) {
		              a[i2][j] = a[i2][j].sub(q.mlt(a[i2][k]));
		            }
		          }
		      }
		      // Scaling row k right of the diagonal by -conj(a[k][k])/|a[k][k]| makes the
		      // bidiagonal real; the diagonal itself is kept as b[k].
		      q = a[k][k].conj().mlt(-1.0f).div(a[k][k].abs());
		      for (int j = k1; j < np; j++) {
		        a[k][j] = a[k][j].mlt(q);
		      }
		    }
		    // Row step: the same construction zeroes row k beyond the superdiagonal, storing the
		    // norm in c[k1] and the vector in row k. It is applied to the rows below, and the
		    // phase is then removed from column k1.
		    if ( k != nM1) {
		      // Householder transformation on row k
		      z = 0.0f;
		      for (int j = k1; j < n; j++) {
		        z = z + a[k][j].norm();
		      }
		      c[k1] = 0.0f;
		      if (z > tol) {
		        z = (float) Math.sqrt(z);
		        c[k1] = z;
		        float w3 = a[k][k1].abs();
		        ComplexFloat32 q = new ComplexFloat32(1.0f,0.0f);
		        if (!(w3 == 0.0f)) {
		          q = a[k][k1].div(w3);
		        }
		        a[k][k1] = q.mlt(z + w3);
			
		        for (int i2 = k1; i2 < m; i2++) {
		          q = new ComplexFloat32(0.0f,0.0f);
		          for (int j = k1; j < n; j++) {
		            q = q.add(a[k][j].conj().mlt(a[i2][j]));
		          }
		          q = q.div(z * (z + w3));
		            for (int j = k1; j < n; j++) {
		            	a[i2][j] = a[i2][j].sub(q.mlt(a[k][j]));
		            }
		        }
		        q = a[k][k1].conj().mlt(-1.0f).div(a[k][k1].abs());
		        for (int i2 = k1; i2 < m; i2++) {
		          a[i2][k1] = a[i2][k1].mlt(q);
		        }
		      }
		    } else {
		      // Bidiagonal form is complete: s takes the diagonal and t the superdiagonal, with
		      // t[i] coupling s[i-1] and s[i].
		      for (int k2 = 0; k2 < n; k2++) {
		        s[k2] = b[k2];
		        t[k2] = c[k2];
		      }
		      eps = 0.0f;
		      for (int k3 = 0; k3 < n; k3++) {
		        if ((s[k3] + t[k3]) > eps) {
		          eps = s[k3] + t[k3];
		        }
		      }
		      // Example: if the largest s[k]+t[k] is 2.0, eps is 3e-7, and values at or below it
		      // count as zero.
		      eps = eps * macheps;
			
		      // u and v start as identity columns and accumulate the rotations before the
		      // reflectors are applied.
		      if (nu > 0) {
		        for (int j = 0; j < nu; j++) {
		          for (int i2 = 0; i2 < m; i2++) {
		            u[i2][j] = new ComplexFloat32(0.0f,0.0f);
		          }
		          u[j][j] = new ComplexFloat32(1.0f,0.0f);
		        }
		      }
		      
		      if (nv > 0) {
		        for (int j = 0; j < nv; j++) {
		          for (int i2 = 0; i2 < n; i2++) {
		            v[i2][j] = new ComplexFloat32(0.0f,0.0f);
		          }
		          v[j][j] = new ComplexFloat32(1.0f,0.0f);
		        }
		      }
		      // Diagonalise the bidiagonal form, one singular value at a time
		      k = nM1;
		      // Each pass settles the singular value at index k, counting down; at k == -1 the
		      // else branch sorts and back-transforms.
		      while (true) {
		        if ( k != -1) {
		          while (true) {
		            boolean skip = false;
		            // Finds the start L of the unreduced block. A negligible t[L] splits the
		            // matrix there, while a negligible s[L-1] is a zero diagonal whose coupling
		            // t[L] must first be rotated away.
		            for (L = k; L >= 0; L--) {
		              if (Math.abs(t[L]) <= eps) {
		                skip = true;
		                break;
		              }
		              if (Math.abs(s[L - 1]) <= eps) {
		                break;
		              }
		            }
		            if (!skip) { 
			          // Cancel the off-diagonal element t[L]
			          cs = 0.0f;
			          sn = 1.0f;
			          int L1 = L - 1;

			          for (int k2 = L; k2 <= k; k2++) {
			            float f = sn * t[k2];
			            t[k2] = t[k2] * cs;
			            if (Math.abs(f) <= eps) {
			              break;
			            }
			            float h = s[k2];
			            float w2 = (float) Math.sqrt((f * f) + (h * h));
			            s[k2] = w2;
			            cs = h / w2;
			            sn = (-f) / w2;
				         
			            if (nu > 0) {
			              for (int j = 0; j < n; j++) {
			                float x = u[j][L1].I;
			                float y = u[j][k2].I;
			                u[j][L1] = new ComplexFloat32((x * cs) + (y * sn),0.0f);
			                u[j][k2] = new ComplexFloat32((y * cs) - (x * sn),0.0f);
			              }
			            }
			            if (np != n) {
			              for (int j = n; j < np; j++) {
			                ComplexFloat32 q = a[L1][j];
			                ComplexFloat32 r = a[k2][j];
			                a[L1][j] = q.mlt(cs).add(r.mlt(sn));
			                a[k2][j] = r.mlt(cs).sub(q.mlt(sn));
			              }
			            }
			          }
				    }
		              float w4 = s[k];
		              // L == k means s[k] is isolated. A negative value is negated along with
		              // column k of v, so the product is unchanged.
		              if (L == k) {
		                // Converged: make the singular value non-negative
		                if (!(w4 >= 0.0f)) {
		                  s[k] = (-w4);
		                  if (nv != 0) {
		                    for (int j = 0; j < n; j++) {
		                      v[j][k] = v[j][k].mlt(-1.0f);
		                    }
		                  }
		                }
		                k = k - 1;
		                break;
		              }
		              // Shift from the bottom 2x2 minor
		              float x = s[L];
		              float y = s[k - 1];
		              float g = t[k - 1];
		              float h = t[k];
		              float f = (((y - w4) * (y + w4)) + (((g - h) * (g + h))))/((2.0f)*h*y);
				   
		              g = (float) Math.sqrt((f * f) + 1.0f);
		              // g takes the sign of f so that f+g below cannot cancel.
		              if (f < 0.0f) {
					    g = -g;
					  }
		              f = ((((x - w4) * (x + w4)) + ((((y / (f + g)) - h) * h)))/(x));
						  
		              // QR sweep with Givens rotations
		              cs = 1.0f;
		              sn = 1.0f;
		              int L1 = L + 1;
		              // Each step applies a right rotation on columns i2-1 and i2, recorded in v,
		              // then a left rotation on rows i2-1 and i2, recorded in u and the extra
		              // columns, chasing the bulge down to k.
		              for (int i2 = L1; i2 <= k; i2++) {
		                g = t[i2];
		                y = s[i2];
		                h = sn * g;
		                g = cs * g;
		                w4 = (float) Math.sqrt((h * h) + (f * f));
		                t[i2 - 1] = w4;
		                cs = f / w4;
		                sn = h / w4;
		                f = (x * cs) + (g * sn);
		                g = (g * cs) - (x * sn);
		                h = y * sn;
		                y = y * cs;
		                if (nv > 0) {
		                  for (int j = 0; j < n; j++) {
		                    float x2 = v[j][i2 - 1].I;
		                    w4 = v[j][i2].I;
		                    v[j][i2 - 1] = new ComplexFloat32((x2 * cs) + (w4 * sn), 0.0f);
		                    v[j][i2] = new ComplexFloat32((w4 * cs) - (x2 * sn), 0.0f);
		                  }
		                }
		                w4 = (float) Math.sqrt((h * h) + (f * f));
		                s[i2 - 1] = w4;
		                cs = f / w4;
		                sn = h / w4;
		                f = (cs * g) + (sn * y);
		                x = (cs * y) - (sn * g);
		                if (nu > 0) {
		                  for (int j = 0; j < n; j++) {
		                    float y2 = u[j][i2 - 1].I;
		                    w4 = u[j][i2].I;
		                    u[j][i2 - 1] = new ComplexFloat32((y2 * cs) + (w4 * sn),0.0f);
		                    u[j][i2] = new ComplexFloat32((w4 * cs) - (y2 * sn),0.0f);
		                  }
		                }
		                if (n != np) {
		                  for (int j = n; j < np; j++) {
		                    ComplexFloat32 q = a[i2 - 1][j];
		                    ComplexFloat32 r = a[i2][j];
		                    a[i2 - 1][j] = q.mlt(cs).add(r.mlt(sn));
		                    a[i2][j] = r.mlt(cs).sub(q.mlt(sn));
		                  }
		                }
		              }
		              // The loop then retests for convergence with the new bottom entries.
		              t[L] = 0.0f;
		              t[k] = f;
		              s[k] = x;
		            }
		        } else {

		        /* SORT SINGULAR VALUES IN DESCENDING ORDER */
		          for (int k4 = 0; k4 < n; k4++) {
		            // Selection sort, largest first. g2 starts at -1 so any non-negative value
		            // beats it, and ties keep the earliest index; each swap also moves the
		            // matching columns of u and v and rows of the extra columns.
		            float g2 = -1.0f;
		            int j = k4;
		            for (int k5 = k4; k5 < n; k5++) {
		              if (!(s[k5] <= g2)) {
		                g2 = s[k5];
		                j = k5;
		              }
		            }
		            if (j != k4) {
		              s[j] = s[k4];
		              s[k4] = g2;
		              if (nv > 0) {
		                for (int i2 = 0; i2 < n; i2++) {
		                  ComplexFloat32 q = v[i2][j];
		                  v[i2][j] = v[i2][k4];
		                  v[i2][k4] = q;
		                }
		              }
		              if (nu > 0) {
		                for (int i2 = 0; i2 < n; i2++) {
		                  ComplexFloat32 q = u[i2][j];
		                  u[i2][j] = u[i2][k4];
		                  u[i2][k4] = q;
		                }
		              }
		              if (n != np) {
		                for (int i2 = n; i2 < np; i2++) {
		                  ComplexFloat32 q = a[j][i2];
		                  a[j][i2] = a[k4][i2];
		                  a[k4][i2] = q;
		                }
		              }
		            }
		          }

		        /* APPLY LEFT HOUSEHOLDER TRANSFORMATIONS TO U */
		          if (nu > 0) {
		            // Left reflectors are applied in reverse order, so the first one ends up
		            // outermost.
		            for (k = nM1; k >= 0; k--) {
		              if (!(b[k] == 0.0f)) {
		                // Restores the phase removed in the column step. The divisor
		                // |a[k][k]|·b[k] equals (z+w2)·z from that step.
		                ComplexFloat32 q = a[k][k].mlt(-1.0f).div(a[k][k].abs());
		                for (int j = 0; j < nu; j++) {
		                  u[k][j] = u[k][j].mlt(q);
		                }
		                for (int j = 0; j < nu; j++) {
		                  q = new ComplexFloat32(0.0f,0.0f);
		                  for (int i2 = k; i2 < m; i2++) {
		                    q = q.add(a[i2][k].conj().mlt(u[i2][j]));
		                  }
		                  q = q.div((a[k][k].abs()) * b[k]);
		                  for (int i2 = k; i2 < m; i2++) {
		                    u[i2][j] = u[i2][j].sub(q.mlt(a[i2][k]));
		                  }
		                }
		              }
		            }
		          }

		        /* APPLY RIGHT HOUSEHOLDER TRANSFORMATIONS TO V */
		          if (nv > 0 && n > 1) {
		            // Right reflectors live in row k from column k+1 on, with norm c[k+1]; a
		            // single column has none.
		            for (k = n - 2; k >= 0; k--) {
		              k1 = k + 1;
		              if (!(c[k1] == 0.0f)) {
		                ComplexFloat32 q = a[k][k1].conj().mlt(-1.0f).div(a[k][k1].abs());
		                for (int j = 0; j < nv; j++) {
		                  v[k1][j] = v[k1][j].mlt(q);
		                }
		                for (int j = 0; j < nv; j++) {
		                  q = new ComplexFloat32(0.0f,0.0f);
		                  for (int i2 = k1; i2 < n; i2++) {
		                    q = q.add(a[k][i2].mlt(v[i2][j]));
		                  }
		                  q = q.div((a[k][k1].abs()) * c[k1]);
		                  for (int i2 = k1; i2 < n; i2++) {
		                    v[i2][j] = v[i2][j].sub(q.mlt(a[k][i2].conj()));
		                  }
		                }
		              }
		            }
		          }
		          // Ends the diagonalisation loop; the break after it ends the k loop too.
		          break;
		        }
		      }
		      break;
		    }
		    k = k1;
		  }
	}
	
	/**
	 * Decomposes a fixed 5x5 matrix, or with ti == 2 only its first four columns. It logs s, U and
	 * V, then rebuilds A for comparison.
	 */
	public static void TestCSVD(int ti) {	
		int m = 5;
		int n = 5;
		
		if (ti == 2) {
	      n = 4;
		}
		
		// Only the leading m by n part of a is filled; its other cells stay null.
		ComplexFloat32 [][] a = new ComplexFloat32[MAX_A][MAX_A];
		float [] s = new float[MAX_A];
		ComplexFloat32 [][]u = new ComplexFloat32[MAX_A][MAX_A];
		ComplexFloat32 [][]v = new ComplexFloat32[MAX_A][MAX_A];
	
		logger.info("TestCSVD");
		logger.info("Call ACM TOMS Algorithm 358 for the");
		logger.info("singular value decomposition:");
		logger.info("  A = U * S * V^H");
		logger.info("  of an M by N complex matrix A.");

		a[0][0] = new ComplexFloat32(0.4499f,-0.1267f);
		a[0][1] = new ComplexFloat32(-0.2361f,0.0775f);
		a[0][2] = new ComplexFloat32(0.5008f,-0.7799f);
		a[0][3] = new ComplexFloat32(-0.7702f,-0.3143f);
		a[0][4] = new ComplexFloat32(-0.5084f,0.5621f);
		a[1][0] = new ComplexFloat32(-0.8432f,-0.3443f);
		a[1][1] = new ComplexFloat32(0.0186f,-0.6332f);
		a[1][2] = new ComplexFloat32(0.3505f,0.0166f);
		a[1][3] = new ComplexFloat32(-0.8892f,0.2657f);
		a[1][4] = new ComplexFloat32(-0.5066f,0.6005f);
		a[2][0] = new ComplexFloat32(0.5896f,0.2601f);
		a[2][1] = new ComplexFloat32(0.8928f,0.0103f);
		a[2][2] = new ComplexFloat32(0.4350f,-0.2666f);
		a[2][3] = new ComplexFloat32(-0.7799f,-0.5512f);
		a[2][4] = new ComplexFloat32(-0.1022f,-0.4500f);
		a[3][0] = new ComplexFloat32(0.3911f,0.3234f);
		a[3][1] = new ComplexFloat32(-0.5605f,0.7638f);
		a[3][2] = new ComplexFloat32(-0.2009f,0.2707f);
		a[3][3] = new ComplexFloat32(0.0314f,-0.4336f);
		a[3][4] = new ComplexFloat32(-0.1046f,0.3267f);
		a[4][0] = new ComplexFloat32(-0.1395f,-0.1561f);
		a[4][1] = new ComplexFloat32(0.3064f,0.0263f);
		a[4][2] = new ComplexFloat32(-0.0975f,0.9019f);
		a[4][3] = new ComplexFloat32(0.2491f,0.5787f);
		a[4][4] = new ComplexFloat32(0.4106f,-0.8102f);

		logger.info("Matrix A:");
		logMatrix(a,m,n);

		int p = 0;
		int nu = m;
		int nv = n;
		svd ( a, m, n, p, nu, nv, s, u, v );

		logger.info("Singular values (Diagonal of diagonal S matrix):");
		logger.info(" ");
		for (int i=0; i < n; i++) {
		    logger.info(String.format("%.7f",s[i]));
		}

		if (m > n) {
		    logger.info("U (Augmented to an orthogonal basis for the output space):");
		} else {
		    logger.info("U:");
		}
		logger.info(" ");
		logMatrix(u,m,m);

		logger.info("V:");
		logger.info(" ");
		logMatrix(v,n,n);
		
		// a[i][j] becomes the sum over k below min(m,n) of u[i][k]·s[k]·conj(v[j][k]).
		for (int i=0; i<m; i++) {
		    for (int j=0; j<n; j++) {
		    	a[i][j]=new ComplexFloat32(0.0f,0.0f);
		    	for (int k = 0; k<m && k<n; k++) {
		    		a[i][j] = a[i][j].add(u[i][k].mlt(v[j][k].conj().mlt(s[k])));
				}
			}
		}

		logger.info("Matrix U * S * V^H (Should equal the original A):");
		logger.info(" ");
		logMatrix(a,m,n);	
	}
	
	/**
	 * Logs one line per row. For 0.4499-0.1267i an entry reads two spaces, 0.4499, -, 0.1267;
	 * String.format uses the default locale, so the decimal separator can vary.
	 */
	private static void logMatrix(ComplexFloat32 [][] a, int m, int n) {
		int i;
		int j;
		StringBuilder sb = new StringBuilder(100);
		
		for (i=0; i<m; i++) {
		    for (j=0; j<n; j++) {
		      sb.append(" ");
		      if (a[i][j].I>=0.0f) {
		        sb.append(" ");
			  } else {
		        sb.append("-");
		      }
		      sb.append(String.format("%.4f",Math.abs(a[i][j].I)));
		      if (a[i][j].J>=0.0f) {
		        sb.append("+");
		      } else {
		        sb.append("-");
		      }
		      sb.append(String.format("%.4f",Math.abs(a[i][j].J)));
		    }
		    logger.info(sb.toString());
		    sb.setLength(0);
		}
		
		logger.info(" ");
	}
}
