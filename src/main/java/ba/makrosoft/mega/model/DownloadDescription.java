/*
 * Pairs an item count with a total size. Both are boxed and stay null until set, so readers must
 * check them before unboxing.
 */
package ba.makrosoft.mega.model;

public class DownloadDescription {
	
	private Integer itemCount;
	private Long itemsSize;
	
	public Integer getItemCount() {
		return itemCount;
	}

	public void setItemCount(Integer itemCount) {
		this.itemCount = itemCount;
	}

	public Long getItemsSize() {
		return itemsSize;
	}

	public void setItemsSize(Long itemsSize) {
		this.itemsSize = itemsSize;
	}
}
