/*
 * Abstract post grid adapter that chooses each position's layout, builds holders with three post
 * slots and releases their image loads on recycle; subclasses provide the item count and bind the
 * data. getItemViewType returns a layout resource id, and onCreateViewHolder inflates that id and
 * turns it into a span constant stored on the holder. Binding code can therefore read getSpanType
 * instead of comparing layouts. spanMode, chosen at random per adapter, decides whether spanned
 * rows start on the left or the right, and fullWidth turns spanning off. Click gating comes from
 * ClickDebounceAdapter.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.PreviewImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class PostGridAdapter
		extends ClickDebounceAdapter<RecyclerView.ViewHolder> {
	private final Context context;

	public static final Companion Companion = new Companion(null);

	/**
	 * The constructor only ever sets 0 or 1.
	 */
	public void setSpanMode(int i) {
		this.spanMode = i;
	}

	public int getSpanMode() {
		return this.spanMode;
	}

	/**
	 * When true, every position uses the normal layout.
	 */
	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}

	public boolean isFullWidth() {
		return this.fullWidth;
	}

	/**
	 * Pixel sizes read from dimension resources once in the constructor, available to subclasses
	 * when sizing normal and big images.
	 */
	public int getGridImageSize() {
		return this.gridImageSize;
	}

	public int getBigGridImageSize() {
		return this.bigGridImageSize;
	}

	public final Context getContext() {
		return this.context;
	}

	public final RequestManager getGlideRequests() {
		return this.glideRequests;
	}

	// Every third row gets one big image, alternating its side depending on the span mode
	@Override
	public int getItemViewType(int position) {
		// Checked before the position rules, so it overrides spanMode.
		if (isFullWidth()) {
			return R.layout.item_normal_span_grid_post;
		}


		  // Positions 0 and 3 are fixed, and for modes 0 and 1 they match the general
		  // multiple-of-3 rule. Mode 0 gives left at 0, right at 3, left at 6 and right at 9; mode
		  // 1 mirrors it. With any other mode only 0 (right) and 3 (left) are spanned, and later
		  // multiples of 3 fall to the normal layout.
		  if (position == 0) {
              return getSpanMode() == 0
                      ? R.layout.item_left_spanned_grid_post
                      : R.layout.item_right_spanned_grid_post;
          } else if (position == 3) {
              return getSpanMode() == 0
                      ? R.layout.item_right_spanned_grid_post
                      : R.layout.item_left_spanned_grid_post;
          } else if (position % 3 == 0) {
              // position / 3 % 2 is the parity of the spanned row: 6 gives 0, 9 gives 1 and 12
              // gives 0.
              return getSpanMode() == 0
                      ? position / 3 % 2 == 0
                      ? R.layout.item_left_spanned_grid_post
                      : R.layout.item_right_spanned_grid_post
                      : getSpanMode() == 1
                      ? position / 3 % 2 == 0
                      ? R.layout.item_right_spanned_grid_post
                      : R.layout.item_left_spanned_grid_post
                      : R.layout.item_normal_span_grid_post;
          }


		// Every position not divisible by 3 uses the normal layout.
		return R.layout.item_normal_span_grid_post;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

		// viewType is the layout id from getItemViewType, inflated without attaching.
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		// Any layout other than the two spanned ones maps to NORMAL_SPAN.
		final int spanType = (viewType == R.layout.item_left_spanned_grid_post)
				? PostGridViewHolder.LEFT_SPANNED
				: (viewType == R.layout.item_right_spanned_grid_post)
				? PostGridViewHolder.RIGHT_SPANNED
				: PostGridViewHolder.NORMAL_SPAN;
		return new PostGridViewHolder(view, spanType);
	}


	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Cancels pending Glide loads into the three images and frees their resources before
			// the holder is reused. Any exception is printed and ignored rather than thrown.
			try{if(holder instanceof PostGridViewHolder) {
				Glide.with(context).clear((View) ((PostGridViewHolder)holder).getFirstPostImage());
				Glide.with(context).clear((View) ((PostGridViewHolder)holder).getSecondPostImage());
				Glide.with(context).clear((View) ((PostGridViewHolder)holder).getThirdPostImage());
			}
			}catch(Exception e){
				e.printStackTrace();
			}

	}

	private final RequestManager glideRequests;
	private final int gridImageSize;
	private final int bigGridImageSize;
	private boolean fullWidth;
	private int spanMode;

	/**
	 * Holds no members. The public constructor ignores its marker and delegates to the private
	 * one, which is how the static Companion field is built with null.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * Holds the views of three post slots (card, image, multiple-photos and video icons, like
	 * container, count and icon) plus the span type chosen when the holder was created.
	 */
	public static final class PostGridViewHolder extends RecyclerView.ViewHolder {
		public final CardView getFirstCardView() {
			return this.firstCardView;
		}

		public final PreviewImageView getFirstPostImage() {
			return this.firstPostImage;
		}

		public final ImageView getFirstMultiplePhotosIcon() {
			return this.firstMultiplePhotosIcon;
		}

		public final ImageView getFirstVideoIcon() {
			return this.firstVideoIcon;
		}

		public final LinearLayout getFirstLikeContainer() {
			return this.firstLikeContainer;
		}

		public final TextView getFirstTotalLikes() {
			return this.firstTotalLikes;
		}

		public final ImageView getFirstLikeIcon() {
			return this.firstLikeIcon;
		}

		public final CardView getSecondCardView() {
			return this.secondCardView;
		}

		public final PreviewImageView getSecondPostImage() {
			return this.secondPostImage;
		}

		public final ImageView getSecondMultiplePhotosIcon() {
			return this.secondMultiplePhotosIcon;
		}

		public final ImageView getSecondVideoIcon() {
			return this.secondVideoIcon;
		}

		public final LinearLayout getSecondLikeContainer() {
			return this.secondLikeContainer;
		}

		public final TextView getSecondTotalLikes() {
			return this.secondTotalLikes;
		}

		public final ImageView getSecondLikeIcon() {
			return this.secondLikeIcon;
		}

		public final CardView getThirdCardView() {
			return this.thirdCardView;
		}

		public final PreviewImageView getThirdPostImage() {
			return this.thirdPostImage;
		}

		public final ImageView getThirdMultiplePhotosIcon() {
			return this.thirdMultiplePhotosIcon;
		}

		public final ImageView getThirdVideoIcon() {
			return this.thirdVideoIcon;
		}

		public final LinearLayout getThirdLikeContainer() {
			return this.thirdLikeContainer;
		}

		public final TextView getThirdTotalLikes() {
			return this.thirdTotalLikes;
		}

		public final ImageView getThirdLikeIcon() {
			return this.thirdLikeIcon;
		}

		private final int spanType;
		public final int getSpanType() {
			return this.spanType;
		}

		/**
		 * LEFT_SPANNED and RIGHT_SPANNED share the values 0 and 1 with spanMode, and NORMAL_SPAN
		 * is 2.
		 */
		public static final int RIGHT_SPANNED = 1;
		public static final int LEFT_SPANNED = 0;

		private final CardView firstCardView;
		private final PreviewImageView firstPostImage;
		private final ImageView firstMultiplePhotosIcon;
		private final ImageView firstVideoIcon;
		private final LinearLayout firstLikeContainer;
		private final TextView firstTotalLikes;
		private final ImageView firstLikeIcon;
		private final CardView secondCardView;
		private final PreviewImageView secondPostImage;
		private final ImageView secondMultiplePhotosIcon;
		private final ImageView secondVideoIcon;
		private final LinearLayout secondLikeContainer;
		private final TextView secondTotalLikes;
		private final ImageView secondLikeIcon;
		private final CardView thirdCardView;
		private final PreviewImageView thirdPostImage;
		private final ImageView thirdMultiplePhotosIcon;
		private final ImageView thirdVideoIcon;
		private final LinearLayout thirdLikeContainer;
		private final TextView thirdTotalLikes;
		private final ImageView thirdLikeIcon;
		public static final int NORMAL_SPAN = 2;

		/**
		 * Each view is looked up by id with no null check. findViewById returns null for an id
		 * absent from the inflated layout, so that slot's getter returns null.
		 */
		public PostGridViewHolder(View view, int spanType) {
			super(view);
			this.spanType = spanType;
			this.firstCardView = ((CardView) view.findViewById(R.id.firstCardView));
			this.firstPostImage = ((PreviewImageView) view.findViewById(R.id.firstPostImage));
			this.firstMultiplePhotosIcon = ((ImageView) view.findViewById(R.id.firstImgMultiplePhotos));
			this.firstVideoIcon = ((ImageView) view.findViewById(R.id.firstImgPostVideo));
			this.firstLikeContainer = ((LinearLayout) view.findViewById(R.id.firstLikeContainer));
			this.firstTotalLikes = ((TextView) view.findViewById(R.id.firstTotalLikes));
			this.firstLikeIcon = ((ImageView) view.findViewById(R.id.firstImgLike));
			this.secondCardView = ((CardView) view.findViewById(R.id.secondCardView));
			this.secondPostImage = ((PreviewImageView) view.findViewById(R.id.secondPostImage));
			this.secondMultiplePhotosIcon = ((ImageView) view.findViewById(R.id.secondImgMultiplePhotos));
			this.secondVideoIcon = ((ImageView) view.findViewById(R.id.secondImgPostVideo));
			this.secondLikeContainer = ((LinearLayout) view.findViewById(R.id.secondLikeContainer));
			this.secondTotalLikes = ((TextView) view.findViewById(R.id.secondTotalLikes));
			this.secondLikeIcon = ((ImageView) view.findViewById(R.id.secondImgLike));
			this.thirdCardView = ((CardView) view.findViewById(R.id.thirdCardView));
			this.thirdPostImage = ((PreviewImageView) view.findViewById(R.id.thirdPostImage));
			this.thirdMultiplePhotosIcon = ((ImageView) view.findViewById(R.id.thirdImgMultiplePhotos));
			this.thirdVideoIcon = ((ImageView) view.findViewById(R.id.thirdImgPostVideo));
			this.thirdLikeContainer = ((LinearLayout) view.findViewById(R.id.thirdLikeContainer));
			this.thirdTotalLikes = ((TextView) view.findViewById(R.id.thirdTotalLikes));
			this.thirdLikeIcon = ((ImageView) view.findViewById(R.id.thirdImgLike));
		}
	}

	public PostGridAdapter(Context context, RequestManager
			glideRequestManager, boolean full_width) {
		this.context = context;
		this.glideRequests = glideRequestManager;
		this.setFullWidth(full_width);
		// Math.random() < 0.5 picks mode 1 or 0 with equal chance, so each adapter instance starts
		// its spanned rows on a random side.
		this.setSpanMode((Math.random() < 0.5D ? 1 : 0));
		// getDimensionPixelSize converts the dimensions to whole pixels.
		this.gridImageSize = context.getResources().getDimensionPixelSize(R.dimen.global_grid_image_size);
		this.bigGridImageSize = context.getResources().getDimensionPixelSize(R.dimen.global_big_grid_image_size);
	}


}
