/**
 * Steers its owner through waypoints stored relative to the camera. Each step sets dx and dy to
 * the remaining offset divided by stepsLeft, so the ship lands on the point as the count runs out.
 * nextIndex picks the following point, and -1 ends the path.
 */
public class Path
{
	public Enemy owner = null;
	public int[] xs = null;
	public int[] ys = null;
	public byte[] steps = null;
	public byte[] nextIndex = null;
	public int pointIndex = 0;
	public int stepsLeft = 0;

	public Path(Enemy s)
	{
		owner = s;
	}

	public void setPath(int[] x, int[] y, byte[] t, byte[] p)
	{
		xs = x;
		ys = y;
		steps = t;
		nextIndex = p;
		pointIndex = 0;
		stepsLeft = steps[pointIndex];
	}

	public boolean step()
	{
		stepsLeft--;
		if(stepsLeft == 0)
		{
			if(nextIndex[pointIndex] == -1)
			{
				owner.path = null;
				return false;
			}

			pointIndex = nextIndex[pointIndex];
			stepsLeft = steps[pointIndex];
		}

		owner.dx = (xs[pointIndex] - (owner.x - Level.instance.cameraX))
				/ stepsLeft;
		owner.dy = (ys[pointIndex] - (owner.y - Level.instance.cameraY))
				/ stepsLeft;
		return true;
	}
}
