parcelable android.content.ComponentName;
parcelable android.graphics.Rect;
parcelable android.os.Bundle;
parcelable android.view.Surface;
