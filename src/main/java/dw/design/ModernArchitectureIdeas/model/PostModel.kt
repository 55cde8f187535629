package dw.design.ModernArchitectureIdeas.model

import java.io.Serializable

// A post, or one of its images: a post carries its images in item, each with post_image.
class PostModel : Serializable {
    var post_id: Int? = null
    var post_title: String? = null
    var post_image: String? = null
    var item: ArrayList<PostModel>? = null
}
